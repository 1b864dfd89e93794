/*
 * Loads the portal items of a group. The portal task input supplies the request parameters, the
 * JSON reply is walked token by token, and each entry of its "items" array becomes a PortalItem
 * tied to the input's portal. Other top-level fields are skipped, and a reply that is not a JSON
 * object yields null rather than an empty list.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GroupItemsTask extends ServiceTask {
    private static final long serialVersionUID = 1L;

    public GroupItemsTask(PortalTaskInput input, String url,
                          UserCredentials credentials) {
        super(input, url, credentials);
    }

    public GroupItemsTask(PortalTaskInput input, String url,
                          UserCredentials credentials, TaskListener listener) {
        super(input, url, credentials, listener);
    }

    public List fetchGroupItems() throws JsonParseException, IOException {
        List items = new ArrayList<PortalItem>();

        JsonParser parser = JsonRequestHandler
                .getParser(serviceURL,
                        this.getActionInput().generateRequestParams(),
                        getServiceCredentials());

        if (!JsonUtil.isObjectStart(parser)) {
            return null;
        }

        // Each pass reads one field name, steps onto its value, then either consumes the items
        // array or skips the value with all its nested content, which keeps the loop aligned on
        // field names.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            if (fieldName.equals("items")) {
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    PortalItem portalItem = PortalItem.fromJson(
                            parser, ((PortalTaskInput) this.getActionInput()).portal);
                    items.add(portalItem);
                }

            } else {
                parser.skipChildren();
            }
        }
        return items;
    }

    @Override
    public Object execute() throws JsonParseException, IOException {
        return this.fetchGroupItems();
    }

}
