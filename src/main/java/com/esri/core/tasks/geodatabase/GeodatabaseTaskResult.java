package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Contains details from the geodatabase task, including if the task was
 * successful and if not, the error information.
 */
public class GeodatabaseTaskResult {

  private String _code = null;
  private String _message = null;
  private String _details = null;
  private boolean _succeeded = false;

  /**
   * Returns null for a null parser or one not at an object start. Reads the success flag and the
   * error's message, details and code as text. Without a success key the result reports not
   * succeeded.
   */
  public static GeodatabaseTaskResult fromJson(JsonParser jsonParser)
      throws IOException {
    GeodatabaseTaskResult result = null;

    if (jsonParser == null || !JsonUtil.isObjectStart(jsonParser)) {
      return result;
    }

    result = new GeodatabaseTaskResult();

    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String key = jsonParser.getCurrentName();

      jsonParser.nextToken();

      if ("error".equals(key)) {
        // The error value is walked field by field up to its own closing brace, so it is expected
        // to be an object.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
          String errorKey = jsonParser.getCurrentName();
          jsonParser.nextToken();

          if ("message".equals(errorKey)) {
            result._message = jsonParser.getText();
          } else if ("details".equals(errorKey)) {
            result._details = jsonParser.getText();
          } else if ("code".equals(errorKey)) {
            result._code = jsonParser.getText();
          } else {
            jsonParser.skipChildren();
          }
        }
      } else if ("success".equals(key)) {
        // A non-boolean token is converted instead of rejected; for example a number reads as true
        // when non-zero.
        result._succeeded = jsonParser.getValueAsBoolean();
      } else {
        jsonParser.skipChildren();
      }
    }

    return result;
  }

  /**
   * The code describing the unexpected error.
   * 
   * @return The detailed code describing the unexpected error, as {@code String}
   *         .
   */
  public String getCode() {
    return _code;
  }

  /**
   * Describes what went wrong.
   * 
   * @return The detailed description of the unexpected error, as
   *         {@code String}.
   */

  public String getDetails() {
    return _details;
  }

  /**
   * Detailed message on the unexpected error.
   * 
   * @return The detailed message on the unexpected error, as {@code String}.
   */
  public String getMessage() {
    return _message;
  }

  /**
   * Indicates if the web service executed successfully. If task did not return
   * successfully, check the {@link #getMessage()}, {@link #getCode()}, and
   * {@link #getDetails()} to find out what went wrong.
   * 
   * @return {@code true} if the web service executed successfully.
   */
  public boolean succeeded() {
    return _succeeded;
  }
}
