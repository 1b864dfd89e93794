/*
 * Lists a group's members. The URL is built from a base URL and a group id, the JSON reply is
 * read, and names from its "users" and "admins" arrays are collected into separate lists that form
 * a GroupUsersResult. Unknown fields are skipped, and a reply that is not an object still yields a
 * result with two empty lists.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GroupUsersTask extends ServiceTask {
    private static final long serialVersionUID = 1L;

    public GroupUsersTask(PortalTaskInput input, String baseUrl,
                          String groupId, UserCredentials credentials) {
        this(input, baseUrl, groupId, credentials, null);
    }

    public GroupUsersTask(PortalTaskInput input, String baseUrl,
                          String groupId, UserCredentials credentials,
                          TaskListener listener) {
        // For base "B" and group "g1" the URL becomes "B/community/groups/g1/users"; the group id
        // is appended as given, with no encoding.
        super(input, baseUrl + "/community/groups/" + groupId + "/users",
                credentials, listener);
    }

    public GroupUsersResult fetchGroupUsers() throws IOException {
        List admins = new ArrayList<String>();
        List users = new ArrayList<String>();

        JsonParser parser = JsonRequestHandler.getParser(serviceURL, this
                .getActionInput().generateRequestParams(), this
                .getServiceCredentials());
        if (JsonUtil.isObjectStart(parser)) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                // After this call the parser sits on the field's value, so each array loop below
                // begins by stepping past the opening bracket to the first name.
                parser.nextToken();
                if (fieldName.equals("users")) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        String userName = parser.getText();
                        users.add(userName);
                    }
                } else if (fieldName.equals("admins")) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        String adminName = parser.getText();
                        admins.add(adminName);
                    }
                } else {
                    parser.skipChildren();
                }
            }
        }
        return new GroupUsersResult(admins, users);
    }

    @Override
    public Object execute() throws IOException {
        return fetchGroupUsers();
    }
}
