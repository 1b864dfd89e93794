/*
 * Holds one community group read from a JSON object by fromJson, and fetches related data over
 * HTTP only when asked. fromJson stores the catalog, whose base URL and token every later request
 * uses, so it must run before any getter that loads. getAdmins, getMembers and getOwner fill their
 * fields on first call through loadAdminsAndMembers and loadUser, and getThumbnail caches the
 * bytes it fetches. A failed load leaves the field null, so the next call tries again. getItems
 * opens a search for the group's items and returns a paging cursor over them.
 */
package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.ServiceRequestHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Community Group
 */

public class Group implements PageableResultType
{
    // Group definition fields
    private String description;
    /**
     * User objects, null until getAdmins or getMembers first runs loadAdminsAndMembers, which
     * fills this list and admins in one pass.
     */
    private List members;
    private List admins;
    /**
     * Loaded lazily from ownerName by getOwner, or set ahead of time by testAndSetOwner.
     */
    private User owner;
    /**
     * User name read from the owner field; loadUser and testAndSetOwner key on it.
     */
    private String ownerName;
    private String title;
    private String featuredItemsId;
    private String groupId;
    private String snippet;
    private List tags;
    private boolean publicGroup;
    private boolean organization;
    private boolean invitationOnly;
    private String phone;
    private String thumbnailName;
    /**
     * Cached thumbnail bytes, null until getThumbnail fetches them.
     */
    private byte[] thumbnailData;
    /**
     * Built from the epoch-millisecond value of the created field; compare orders groups by it.
     */
    private Date createdDate;
    private Date modifiedDate;

    /**
     * Set by fromJson; supplies the base URL and the optional token for every request this class
     * makes.
     */
    private Catalog catalog;

    /**
     * toString gives the lower-case text form, such as title for TITLE, in place of the constant
     * name.
     */
    public enum SortField
    {
        TITLE
        {
            @Override
            public String toString()
            {
                return "title";
            }
        },
        OWNER
        {
            @Override
            public String toString()
            {
                return "owner";
            }
        },
        CREATED
        {
            @Override
            public String toString()
            {
                return "created";
            }
        }
    }

    protected Group()
    {

    }

    /**
     * Fetches one user's profile from the community users path under the catalog URL, adding the
     * token only when the catalog has one. Any failure returns null, so callers can simply leave
     * that user out.
     */
    private User loadUser(String name)
    {
        User user = null;

        try
        {
            HashMap params = null;
            if (catalog.getUserToken() != null)
            {
                params = new HashMap();
                params.put("token", catalog.getUserToken());
            }

            String urlString = catalog.getUrl() + "/sharing/community/users/" + name;
            JsonParser parser = JsonRequestHandler.openParser(urlString, params);
            user = new User();
            user.fromJson(parser, null, catalog);
        }
        catch (Exception e)
        {
            // the user could not be loaded
            user = null;
        }

        return user;

    }

    /**
     * Reads the group's users document once, collecting the owner, admin and member names, then
     * fetches each name with its own loadUser request; for example, two admins and three users
     * cost one plus five requests.
     */
    private void loadAdminsAndMembers()
    {

        try
        {
            HashMap params = null;
            if (catalog.getUserToken() != null)
            {
                params = new HashMap();
                params.put("token", catalog.getUserToken());
            }

            String urlString = catalog.getUrl() + "/sharing/community/groups/" + groupId + "/users";

            JsonParser parser = JsonRequestHandler.openParser(urlString, params);
            List theAdmins = new ArrayList();
            List theMembers = new ArrayList();
            while (parser.nextToken() != JsonToken.END_OBJECT)
            {
                String fieldname = parser.getCurrentName();
                // Steps from the field name to its value before the value is read.
                parser.nextToken();

                if (fieldname.equals("owner"))
                {
                    // Refreshes ownerName from this response as well.
                    ownerName = parser.getText();
                }
                else if (fieldname.equals("admins"))
                {
                    while (parser.nextToken() != JsonToken.END_ARRAY)
                    {
                        theAdmins.add(parser.getText());
                    }
                }
                else if (fieldname.equals("users"))
                {
                    while (parser.nextToken() != JsonToken.END_ARRAY)
                    {
                        theMembers.add(parser.getText());
                    }
                }

            } // end of fields loop

            // Both lists are assigned only after parsing succeeds, so an error before here leaves
            // them null and the next getter call retries.
            admins = new ArrayList();
            members = new ArrayList();

            for (String admin:(List<String>) theAdmins)
            {
                // Users that fail to load are left out, so a list can be shorter than the names
                // read.
                User adm_user = this.loadUser(admin);
                if (adm_user != null)
                {
                    this.admins.add(adm_user);
                }
            }

            for (String member:(List<String>) theMembers)
            {
                User mem_user = this.loadUser(member);
                if (mem_user != null)
                {
                    this.members.add(mem_user);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Orders by creation date; ResultCursor uses this when a response has no paging fields, and it
     * lays the groups out with the latest created first.
     */
    @Override
    public int compare(PageableResultType comparand)
    {
        if (this.createdDate.before(((Group) comparand).createdDate))
        {
            return -1;
        }
        else if (this.createdDate.after(((Group) comparand).createdDate))
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public boolean fromJson(JsonParser parser, Filter filter, Catalog catalog)
    {

        // Returns false only when the parser is not on the group's opening brace; otherwise the
        // result is true even if parsing stops on an error, and the filter is not consulted.
        if (parser.getCurrentToken() != JsonToken.START_OBJECT)
        {
            return false;
        }
        this.catalog = catalog;
        boolean retValue = true;
        try
        {

            // Each pass reads one field name, moves to its value and stores it; the loop ends at
            // the group's closing brace.
            while (parser.nextToken() != JsonToken.END_OBJECT)
            {
                String fieldname = parser.getCurrentName();
                parser.nextToken();
                if (fieldname.equals("id"))
                {
                    groupId = parser.getText();
                }
                else if (fieldname.equals("title"))
                {
                    title = parser.getText();
                }
                else if (fieldname.equals("isOrganization"))
                {
                    this.organization = parser.getBooleanValue();
                }
                else if (fieldname.equals("isPublic"))
                {
                    this.publicGroup = parser.getBooleanValue();
                }
                else if (fieldname.equals("isInvitationOnly"))
                {
                    this.invitationOnly = parser.getBooleanValue();
                }
                else if (fieldname.equals("owner"))
                {
                    ownerName = parser.getText();
                }
                else if (fieldname.equals("description"))
                {
                    this.description = parser.getText();
                }
                else if (fieldname.equals("snippet"))
                {
                    this.snippet = parser.getText();
                }
                else if (fieldname.equals("tags"))
                {
                    // Tags arrive as a JSON array of strings; the inner loop stops on its closing
                    // bracket.
                    this.tags = new ArrayList();
                    while (parser.nextToken() != JsonToken.END_ARRAY)
                    {
                        tags.add(parser.getText());
                    }
                }
                else if (fieldname.equals("phone"))
                {
                    this.phone = parser.getText();
                }
                else if (fieldname.equals("featuredItemsId"))
                {
                    this.featuredItemsId = parser.getText();
                }
                else if (fieldname.equals("thumbnail"))
                {
                    this.thumbnailName = parser.getText();
                }
                else if (fieldname.equals("created"))
                {
                    // created and modified are epoch milliseconds, the unit Date(long) takes.
                    this.createdDate = new Date(parser.getLongValue());
                }
                else if (fieldname.equals("modified"))
                {
                    this.modifiedDate = new Date(parser.getLongValue());
                }
                else if (fieldname.equals("userMembership"))
                {
                    // The userMembership value is skipped whole, so the next nextToken lands on
                    // the following field name.
                    parser.skipChildren();
                } // fields if-else ladder

            } // fim do while

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return retValue;
    }

    /**
     * Triggers the shared load of admins and members on first call; returns null if that load
     * failed.
     */
    public List getAdmins()
    {
        if (admins == null)
        {
            loadAdminsAndMembers();
        }

        return admins;
    }

    public Date getCreatedDate()
    {
        return createdDate;
    }

    public String getDescription()
    {
        return description;
    }

    public String getFeaturedItemId()
    {
        return this.featuredItemsId;
    }

    public String getId()
    {
        return this.groupId;
    }

    /**
     * Searches the catalog's search endpoint for items in this group; with type null there is no
     * type clause. For WEB_MAP and group g1 the query is group:g1 AND itemtype:"text" AND
     * type:(+"web map" -"feature collection", followed by the excluded types and the closing
     * parenthesis.
     */
    public ResultCursor getItems(Item.ItemType type)
            throws CatalogException
    {
        String urlString = this.catalog.getUrl() + "/sharing/search";
        HashMap params = new HashMap();
        ResultCursor cursor = null;
        JsonParser parser;
        try
        {
            if (catalog.getUserToken() != null)
            {
                params.put("token", catalog.getUserToken());
            }

            String query = "group:" + groupId + " AND itemtype:\"text\"";

            if (type != null)
            {
                if (type == Item.ItemType.WEB_MAP)
                {
                    query += " AND type:(+\"web map\" -\"feature collection\"";
                }
                else if (type == Item.ItemType.FEATURE_COLLECTION)
                {
                    query += " AND type:(+\"feature collection\" -\"web map\"";
                }
                
                // Closes the parenthesis opened by either branch above; both enum constants open
                // one, so the clause is always balanced.
                query +=" -\"web mapping application\" -\"mobile application\" -\"code attachment\" -\"featured items\" -\"feature collection template\" -\"Symbol Set\")";    
            }

            params.put("q", query);
            parser = JsonRequestHandler.openParser(urlString, params);
            // The cursor keeps this params map and adds start to it for later pages; the null
            // filter keeps every result.
            cursor = new ResultCursor(catalog, urlString, params, parser, Item.class, null);
        }
        catch (Exception e)
        {
            // Any failure, including opening the first page, surfaces as a CatalogException with
            // the cause in its message.
            throw new CatalogException("Error occurred in obtaining items stored in the Group " + e.getCause());
        }

        return cursor;
    }

    public List getMembers()
    {
        if (members == null)
        {
            loadAdminsAndMembers();
        }

        return members;
    }

    public Date getModifiedDate()
    {
        return modifiedDate;
    }

    /**
     * Loads the owner on first call; a failed load returns null and is retried on the next call.
     */
    public User getOwner()
    {
        if (owner == null)
        {
            owner = loadUser(ownerName);
        }
        return owner;
    }

    public String getPhone()
    {
        return phone;
    }

    public String getSnippet()
    {
        return snippet;
    }

    public List getTags()
    {
        return tags;
    }

    /**
     * Fetches the image named by thumbnailName from the group's info path once and caches it; on
     * failure the error is printed and null is returned until a later call succeeds.
     */
    public byte[] getThumbnail()
    {

        try
        {
            if (thumbnailData == null)
            {

                String capThumbnailURL = catalog.getUrl() + "/sharing/community/groups/" + this.groupId + "/info/" + this.thumbnailName;

                HashMap params = new HashMap();
                if (catalog.getUserToken() != null)
                {
                    params = new HashMap();
                    params.put("token", catalog.getUserToken());
                }

                thumbnailData = ServiceRequestHandler.fetchBytes(capThumbnailURL, params);

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return thumbnailData;

    }

    public String getTitle()
    {
        return this.title;
    }

    public boolean isInvitationOnly()
    {
        return this.invitationOnly;
    }

    public boolean isOrganization()
    {
        return this.organization;
    }

    public boolean isPublic()
    {
        return this.publicGroup;
    }

    /**
     * Adopts a User already in hand as owner when its user name matches ownerName, so getOwner
     * need not fetch it.
     */
    protected void testAndSetOwner(User ownerUser)
    {
        if (ownerUser.getUserName().equals(this.ownerName))
        {
            this.owner = ownerUser;
        }
    }

}
