package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.ServiceRequestHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The User class contains information about a json user stream.
 */
public class User implements PageableResultType {
  
  /** The Enum SortField. */
  public enum SortField {
    /** The user name. */
    USER_NAME {         
      @Override
      public String toString() {   
      return "username";
    } },

    /** The created. */
    CREATED {
      @Override
      public String toString() {   
      return "created";
    } }
  }
  
  /** The user name. */
  private String userName;
  
  /** The full name. */
  private String fullName;
  
  /** The preferred view. */
  private String preferredView;
  
  /** The client apps. */
  private List clientApps;
  
  /** The default group. */
  private Group defaultGroup;
  
  /** The description. */
  private String description;
  
  /** The email. */
  private String email;
  
  /** The privacy. */
  private String privacy;
  
  /** The organization. */
  private String organization;
  
  /** The created. */
  private Date created;
  
  /** The groups. */
  private List groups;
  
  /** The catalog. */
  private Catalog catalog;
  
  /** The default group id. */
  private String defaultGroupId;
  
  /** The storage usage. */
  private long storageUsage;
  
  /** The storage quota. */
  private long storageQuota;
  
  /** The thumbnail path. */
  private String thumbnailPath;
  
  /** The thumbnail bytes. */
  private byte[] thumbnailBytes;
  
  /** The modified. */
  private Date modified;
  
  /** The tags. */
  private List tags;
  
  /**
   * Instantiates a new catalog user.
   */
  protected User() {
  }
  
  /**
   * Orders users by creation date, earlier first; equal dates give 0. Both users must have been
   * parsed with a "created" value, and t must be a User.
   */
  @Override
  public int compare(PageableResultType t) {
    int rc = 0;
    if (created.before(((User) t).created)) {
      rc = -1;
    } else if (created.after(((User) t).created)) {
      rc = 1;
    }
    return rc;
  }
  
  /**
   * Reads the fields of one user object up to its END_OBJECT. Always returns true. Any exception
   * is only printed, and fields read before the failure stay set.
   */
  @Override
  public boolean fromJson(JsonParser jp, Filter filter, Catalog catalog) {
    this.catalog = catalog;
    try {
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String name = jp.getCurrentName();
        // Every branch below expects the parser to sit on the value token.
        jp.nextToken(); // move to value
        if (name.equals("username")) {
          userName = jp.getText();
        } else if (name.equals("fullName")) {
          fullName = jp.getText();
        } else if (name.equals("preferredView")) {
          preferredView = jp.getText();
        } else if (name.equals("clientApps")) {
          // Client apps arrive as one comma-separated string, e.g. "a,b" gives ["a", "b"].
          // StringTokenizer drops empty tokens, so "a,,b" also gives two entries.
          String clientAppsStr = jp.getText();
          clientApps = new ArrayList();
          StringTokenizer st = new StringTokenizer(clientAppsStr, ",");
          while (st.hasMoreTokens()) {
            clientApps.add(st.nextToken());
          }
        } else if (name.equals("defaultGroupId")) {
          defaultGroupId = jp.getText();
        } else if (name.equals("description")) {
          description = jp.getText();
        } else if (name.equals("email")) {
          email = jp.getText();
        } else if (name.equals("privacy")) {
          privacy = jp.getText();
        } else if (name.equals("storageUsage")) {
          storageUsage = jp.getLongValue();
        } else if (name.equals("storageQuota")) {
          storageQuota = jp.getLongValue();
        } else if (name.equals("organization")) {
          organization = jp.getText();
        } else if (name.equals("tags")) {
          // A new list is built for each "tags" key, so a repeated key replaces earlier tags.
          tags = new ArrayList();
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            tags.add(jp.getText());
          }
        } else if (name.equals("thumbnail")) {
          thumbnailPath = jp.getText();
        } else if (name.equals("created")) {
          // The value is epoch milliseconds.
          created = new Date(jp.getLongValue());
        } else if (name.equals("modified")) {
          modified = new Date(jp.getLongValue());
        } else if (name.equals("groups")) {
          // read groups
          if (groups == null) {
            // The list is only created once, so a repeated "groups" key appends to it rather than
            // replacing it.
            groups = new ArrayList();
          }
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            Group group = new Group();
            // Each group parses itself from its START_OBJECT token and is then offered this user
            // as owner.
            group.fromJson(jp, null, catalog);
            group.testAndSetOwner(this);
            groups.add(group);
          }
        } else {
          System.err.println("Skipping " + name);
          // skipChildren consumes a nested object or array whole, so the loop resumes at the next
          // key.
          jp.skipChildren();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }
  
  /**
   * The list of the user's client apps.
   * 
   * @return The list of client apps.
   */
  public List getClientApps() {
    return this.clientApps;
  }
  
  /**
   * The date the user was created.
   * 
   * @return The date the user was created.
   */
  public Date getCreated() {
    return this.created;
  }
  
  /**
   * The user's default group, looked up among the user's groups.
   * 
   * @return The user's default group.
   */
  public Group getDefaultGroup() {
    // Resolved lazily and cached. If no group matches, this stays null and the search runs again
    // on the next call. The loop does not stop early, so the last matching group wins.
    if (defaultGroup == null) {
      if (groups != null && groups.size() > 0) {
        Iterator it = groups.iterator();
        while (it.hasNext()) {
          Group group = (Group) it.next();
          if (group.getId().equals(defaultGroupId)) {
            defaultGroup = group;
          }
        }
      }
    }
    return this.defaultGroup;
  }
  
  /**
   * The user's description.
   * 
   * @return The user's description.
   */
  public String getDescription() {
    return this.description;
  }
  
  /**
   * The user's email address.
   * 
   * @return The user's email address.
   */
  public String getEmail() {
    return this.email;
  }
  
  /**
   * The user's full name.
   * 
   * @return The user's full name.
   */
  public String getFullName() {
    return this.fullName;
  }
  
  /**
   * The list of the user's groups.
   * 
   * @return The list of groups.
   */
  public List getGroups() {
    return this.groups;
  }
  
  /**
   * The date the user was last modified.
   * 
   * @return The date the user was last modified.
   */
  public Date getModifiedDate() {
    return this.modified;
  }
  
  /**
   * The name of the user's organization.
   * 
   * @return The name of the user's organization.
   */
  public String getOrganization() {
    return this.organization;
  }
  
  /**
   * The user's preferred view.
   * 
   * @return The user's preferred view.
   */
  public String getPreferredView() {
    return this.preferredView;
  }
  
  /**
   * The user's privacy settings.
   * 
   * @return The user's privacy settings.
   */
  public String getPrivacy() {
    return this.privacy;
  }
  
  /**
   * The user's storage quota.
   * 
   * @return The user's storage quota.
   */
  public long getStorageQuota() {
    return this.storageQuota;
  }
  
  /**
   * The user's storage usage.
   * 
   * @return The user's storage usage.
   */
  public long getStorageUsage() {
    return this.storageUsage;
  }
  
  /**
   * The list of the user's tags.
   * 
   * @return The list of tags.
   */
  public List getTags() {
    return this.tags;
  }
  
  /**
   * The raw bytes of the user's profile thumbnail.
   * 
   * @return The raw bytes of the user's profile thumbnail.
   */
  public byte[] getThumbnail() {
    try {
      // Fetched once and cached. After a failure null is returned, and the next call tries again.
      if (thumbnailBytes == null) {
        String url = catalog.getUrl()
            + "/sharing/community/users/" + userName + "/info/"
            + thumbnailPath;
        Map params = new HashMap();
        // The token is sent only when the catalog has one.
        if (catalog.getUserToken() != null) {
          params = new HashMap();
          params.put("token", catalog.getUserToken());
        }
        thumbnailBytes = ServiceRequestHandler.fetchBytes(url, params);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return thumbnailBytes;
  }
  
  /**
   * The user's name.
   * 
   * @return The user's name.
   */
  public String getUserName() {
    return this.userName;
  }
}
