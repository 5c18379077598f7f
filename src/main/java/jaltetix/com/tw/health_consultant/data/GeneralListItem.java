package jaltetix.com.tw.health_consultant.data;

/**
 * One row of the general lists: a title, an optional subtitle, and either an image URL or an icon
 * drawable. The operation tells the list's click handler what the row does.
 */
public class GeneralListItem {
    public String title;
    public String subTitle;
    public String imageUrl;
    public int iconDrawableId;
    public Operation operation;

    public GeneralListItem(String title, int iconDrawableId, Operation operation) {
        this.title = title;
        this.iconDrawableId = iconDrawableId;
        this.operation = operation;
    }

    /**
     * A null icon means no icon.
     */
    public GeneralListItem(String title, String subTitle, Integer iconDrawableId) {
        this.title = title;
        this.subTitle = subTitle;
        this.iconDrawableId = iconDrawableId == null ? 0 : iconDrawableId;
    }

    public enum Operation {
        CHAT, ASK_PHONE_CALL, HOSPITAL_REGISTER, MY_ORDERS, EDIT_PROFILES, MEMBER_RIGHTS, DISCLAIMER
    }
}
