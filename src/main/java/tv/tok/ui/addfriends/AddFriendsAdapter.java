/*
 * Lays out a RecyclerView list of up to three sections (matched users, device contacts, and one
 * typed email address), each led by a title row, and turns taps on their buttons into calls on an
 * ActionListener. setData counts the rows and caches those counts, and every position lookup
 * (getItemViewType, getUserIndex, getContactIndex) works from them by subtracting the sizes of
 * earlier sections. onCreateViewHolder picks a holder class from the view type, and
 * onBindViewHolder fills it by the holder's class. Bound views are recycled, so each bind resets
 * every visibility, image and click listener it might have changed before.
 */
package tv.tok.ui.addfriends;

import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tv.tok.R;
import tv.tok.search.ContactSearcher;
import tv.tok.util.StringUtils;
import tv.tok.view.InitialsView;
import tv.tok.view.WebImageView;

class AddFriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row view types: each title row takes an even code and its data rows the next odd one;
     * getItemViewType returns -1 past the last row, and onCreateViewHolder then returns null.
     */
    private static final int ITEM_VIEW_USER = 1;
    private static final int ITEM_VIEW_CONTACT = 3;
    private static final int ITEM_VIEW_EMAIL = 5;

    private static final int ITEM_VIEW_USERS_SECTION = 0;
    private static final int ITEM_VIEW_CONTACTS_SECTION = 2;
    private static final int ITEM_VIEW_EMAIL_SECTION = 4;

    /**
     * May stay null; every click handler checks it before calling and otherwise ignores the tap.
     */
    private ActionListener listener;

    // data
    private int itemCount = 0;
    /**
     * The arrays, cursor and counts below are set only by setData and must stay in step, since
     * every position lookup uses the counts rather than the data.
     */
    private ContactSearcher.ContactMatch[] users;
    private int userCount = 0;
    private Cursor contacts;
    private int contactCount = 0;
    private String email;
    private boolean hasEmail = false;

    public interface ActionListener {
        void onAddUser(String userId, String userName);
        void onAddContact(String contactLookupKey, String contactName);
        void onInviteEmail(String emailAddress);
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * A section appears only when it has at least one row and then costs one extra title row. For
     * example, 2 users, a cursor of 3 contacts and a non-null email give 3 + 4 + 2 = 9 rows.
     */
    public void setData(ContactSearcher.ContactMatch[] newUsers, Cursor newContacts, String email) {
        this.users = newUsers;
        this.contacts = newContacts;
        this.email = email;

        // Counts start again from zero, so a null array or cursor hides its section instead of
        // leaving the old count.
        itemCount = 0;
        userCount = 0;
        contactCount = 0;
        if (users != null && users.length > 0) {
            userCount = users.length;
            if (userCount > 0) {
                itemCount++;
                itemCount += userCount;
            }
        }
        if (contacts != null) {
            contactCount = contacts.getCount();
            if (contactCount > 0) {
                itemCount++;
                itemCount += contactCount;
            }
        }
        // Any non-null email, even an invalid one, adds a title row and an email row; validity is
        // only checked when binding.
        if (email != null) {
            hasEmail = true;
            itemCount += 2;
        } else {
            hasEmail = false;
        }

        // Rows shift with every change in section sizes, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    /**
     * Users start right after their title at row 0, so row 1 maps to index 0; positions past the
     * users give -1.
     */
    private int getUserIndex(int position) {
        if (userCount > 0) {
            if (position <= userCount) {
                return position - 1;
            }
        }
        return -1;
    }

    /**
     * Skips the users title and rows first. With 2 users and 3 contacts, row 5 becomes 5 - 1 - 2 =
     * 2 and returns index 1, the second contact.
     */
    private int getContactIndex(int position) {
        if (contactCount > 0) {
            if (userCount > 0) {
                position--;
                position -= userCount;
            }
            if (position <= contactCount) {
                return position - 1;
            }
        }
        return -1;
    }

    /**
     * Walks through the sections in order, returning when the position falls inside one and
     * otherwise taking away its title and rows. With 2 users, 3 contacts and an email, row 7
     * becomes 7 - 3 = 4, then 4 - 4 = 0, the email title.
     */
    @Override
    public int getItemViewType(int position) {
        if (userCount > 0) {
            if (position <= userCount) {
                return position == 0 ? ITEM_VIEW_USERS_SECTION : ITEM_VIEW_USER;
            }
            position--;
            position -= userCount;
        }
        if (contactCount > 0) {
            if (position <= contactCount) {
                return position == 0 ? ITEM_VIEW_CONTACTS_SECTION : ITEM_VIEW_CONTACT;
            }
            position--;
            position -= contactCount;
        }
        if (hasEmail) {
            if (position == 0) {
                return ITEM_VIEW_EMAIL_SECTION;
            }
            if (position == 1) {
                return ITEM_VIEW_EMAIL;
            }
        }

        return -1;
    }

    /**
     * All three title types inflate the same section layout; only the title string set by their
     * holder differs.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == ITEM_VIEW_USERS_SECTION
            ? new UsersSectionViewHolder(
                LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.toktv_list__item_section, parent, false))
            : viewType == ITEM_VIEW_USER
                ? new UserViewHolder(
                LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.toktv_activity_addfriends__item_user, parent, false))
                : viewType == ITEM_VIEW_CONTACTS_SECTION
                    ? new ContactsSectionViewHolder(
                        LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.toktv_list__item_section, parent, false))
                    : viewType == ITEM_VIEW_CONTACT
                        ? new ContactViewHolder(
                            LayoutInflater
                                .from(parent.getContext())
                                .inflate(R.layout.toktv_activity_addfriends__item_contact, parent, false))
                        : viewType == ITEM_VIEW_EMAIL_SECTION
                            ? new EmailSectionViewHolder(
                                LayoutInflater
                                    .from(parent.getContext())
                                    .inflate(R.layout.toktv_list__item_section, parent, false))
                            : viewType == ITEM_VIEW_EMAIL
                                ? new EmailViewHolder(
                                    LayoutInflater
                                        .from(parent.getContext())
                                        .inflate(R.layout.toktv_activity_addfriends__item_email, parent, false))
                                : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A data row shows its top divider only when the row above has the same type, so the first
        // row under a title has none; the row above always exists, since a title comes first.
        final int v = getItemViewType(position);
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder ivh = (ItemViewHolder)holder;
            int v_prev = getItemViewType(position - 1);
            ivh.divider.setVisibility(v == v_prev ? View.VISIBLE : View.INVISIBLE);

            if (holder instanceof UserViewHolder) {
                // The holder's class matches the row's type, so the index found here falls inside
                // the users array.
                ContactSearcher.ContactMatch user = users[getUserIndex(position)];
                final String id = user.getId();
                final String name = StringUtils.nullToEmpty(user.getDisplayName()).trim();
                final String photoUrl = StringUtils.normalizeUrl(user.getPhotoUrl());

                final UserViewHolder vh = (UserViewHolder)holder;

                vh.displayName.setText(name);
                vh.initials.setInitialsFrom(name);
                vh.initials.setVisibility(View.VISIBLE);
                // Initials are shown until the web image has loaded, then hidden; if loading
                // fails, the picture is hidden and the initials stay.
                if (photoUrl != null) {
                    vh.picture.setListener(new WebImageView.Listener() {
                        @Override
                        public void onLoaded() {
                            vh.initials.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailed() {
                            vh.picture.setVisibility(View.GONE);
                        }
                    });
                    vh.picture.setImageUrl(photoUrl);
                    vh.picture.setVisibility(View.VISIBLE);
                } else {
                    // A recycled holder may still have a listener and image from an earlier user,
                    // so both are cleared.
                    vh.picture.setListener(null);
                    vh.picture.setImageBitmap(null);
                    vh.picture.setVisibility(View.GONE);
                }
                // The handler captures the id and trimmed name of this bind, so a recycled row
                // reports its current user.
                vh.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAddUser(id, name);
                        }
                    }
                });
            } else if (holder instanceof ContactViewHolder) {
                // The cursor is read by column index: 0 is the lookup key, 1 the display name, 2
                // the photo address.
                contacts.moveToPosition(getContactIndex(position));
                final String lookupKey = contacts.getString(0);
                final String name = StringUtils.nullToEmpty(contacts.getString(1)).trim();
                Uri photo = null;
                // Any error while reading or parsing the photo leaves photo null, and the row
                // falls back to initials.
                try {
                    String photoUrl = StringUtils.normalizeUrl(contacts.getString(2));
                    if (photoUrl != null) {
                        photo = Uri.parse(photoUrl);
                    }
                } catch (Throwable ignore) {
                }

                final ContactViewHolder vh = (ContactViewHolder)holder;

                vh.displayName.setText(name);
                // Shows either the picture or the initials, never both, and clears the hidden one.
                if (photo != null) {
                    vh.initials.setInitials(null);
                    vh.initials.setVisibility(View.GONE);
                    vh.picture.setImageURI(photo);
                    vh.picture.setVisibility(View.VISIBLE);
                } else {
                    vh.initials.setInitialsFrom(name);
                    vh.initials.setVisibility(View.VISIBLE);
                    vh.picture.setImageBitmap(null);
                    vh.picture.setVisibility(View.GONE);
                }
                vh.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAddContact(lookupKey, name);
                        }
                    }
                });
            }

        } else if (holder instanceof SectionViewHolder) {
            SectionViewHolder svh = (SectionViewHolder)holder;
            // The title divider is hidden only for the first section at row 0.
            svh.divider.setVisibility(position > 0 ? View.VISIBLE : View.GONE);

        } else if (holder instanceof EmailViewHolder) {
            EmailViewHolder vh = (EmailViewHolder)holder;

            vh.emailText.setText(email);
            // An invalid address stays visible with an alert, and its tap listener is removed so
            // it cannot send an invite.
            if (StringUtils.isValidEmail(email)) {
                vh.alertText.setVisibility(View.INVISIBLE);
                vh.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Reads the field when tapped, not the value from bind time.
                            listener.onInviteEmail(AddFriendsAdapter.this.email);
                        }
                    }
                });
            } else {
                vh.alertText.setVisibility(View.VISIBLE);
                vh.root.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Base for the three title holders; the subclass chooses the title text once at creation,
     * since titles never change on bind.
     */
    private static abstract class SectionViewHolder extends RecyclerView.ViewHolder {
        public View divider;

        public SectionViewHolder(View itemView, int stringResource) {
            super(itemView);
            this.divider = itemView.findViewById(R.id.toktv_section_divider);
            TextView title = (TextView)itemView.findViewById(R.id.toktv_section_title);
            title.setText(stringResource);
        }
    }

    private static class UsersSectionViewHolder extends SectionViewHolder {
        public UsersSectionViewHolder(View itemView) {
            super(itemView, R.string.toktv_addfriends_section_users);
        }
    }

    private static class ContactsSectionViewHolder extends SectionViewHolder {
        public ContactsSectionViewHolder(View itemView) {
            super(itemView, R.string.toktv_addfriends_section_contacts);
        }
    }

    private static class EmailSectionViewHolder extends SectionViewHolder {
        public EmailSectionViewHolder(View itemView) {
            super(itemView, R.string.toktv_addfriends_section_email);
        }
    }

    /**
     * Base for user and contact rows, giving onBindViewHolder one divider to toggle without
     * knowing the row kind.
     */
    private static abstract class ItemViewHolder extends RecyclerView.ViewHolder {
        public View divider;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.divider = itemView.findViewById(R.id.toktv_divider);
        }
    }

    private static class UserViewHolder extends ItemViewHolder {
        public InitialsView initials;
        public WebImageView picture;
        public TextView displayName;
        public View addButton;

        public UserViewHolder(View itemView) {
            super(itemView);
            this.initials = (InitialsView)itemView.findViewById(R.id.toktv_initials);
            this.picture = (WebImageView)itemView.findViewById(R.id.toktv_picture);
            this.displayName = (TextView)itemView.findViewById(R.id.toktv_displayname);
            this.addButton = itemView.findViewById(R.id.toktv_action_addfriend);
        }
    }

    private static class ContactViewHolder extends ItemViewHolder {
        public InitialsView initials;
        public ImageView picture;
        public TextView displayName;
        public View addButton;

        public ContactViewHolder(View itemView) {
            super(itemView);
            this.initials = (InitialsView)itemView.findViewById(R.id.toktv_initials);
            this.picture = (ImageView)itemView.findViewById(R.id.toktv_picture);
            this.displayName = (TextView)itemView.findViewById(R.id.toktv_displayname);
            this.addButton = itemView.findViewById(R.id.toktv_action_addfriend);
        }
    }

    /**
     * The whole row view is the tap target.
     */
    private static class EmailViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView emailText;
        public TextView alertText;

        public EmailViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            this.emailText = (TextView) itemView.findViewById(R.id.toktv_email);
            this.alertText = (TextView) itemView.findViewById(R.id.toktv_alert);
        }
    }
}
