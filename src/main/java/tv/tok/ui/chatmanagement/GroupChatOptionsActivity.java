/*
 * Shows one group chat, identified by the int "chatId" extra: its subject, its member count and a
 * member list loaded through a cursor loader. The action menu depends on whether the group has
 * been left and whether the current user is an admin. Menu actions open confirm dialogs, which
 * call asynchronous ChatManager2 operations between showProgress and hideProgress. Adding a member
 * starts GroupChatAddFriendActivity with request code 10 and receives a jid back. That user is
 * looked up and confirmed before addGroupMember runs. Chat update callbacks re-read the chat and
 * rebuild the subject and the menu, and the activity finishes if the chat is missing or is not a
 * group.
 */
package tv.tok.ui.chatmanagement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.tok.Analytics;
import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.BaseActivity.BackHandler;
import tv.tok.TokTvConfig;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager2;
import tv.tok.chat.ChatManager2.Callback;
import tv.tok.chat.GroupChatMember;
import tv.tok.session.Session;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.KeyboardUtils;
import tv.tok.util.StringUtils;
import tv.tok.util.ActivityLauncher;

public class GroupChatOptionsActivity extends ChatManagementActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		ChatManager2.ChatUpdateListener {

	/**
	 * Becomes -1 when the extra is absent, and any negative value is treated as missing.
	 */
	private int chatId;
	/**
	 * Null until the first onChatUpdated and re-read on each update. updateMenu, showSubjectDialog
	 * and updateSubject do nothing while it is null.
	 */
	private Chat chat;
	private GroupChatMemberAdapter membersAdapter;
	private TextView subjectView;
	private TextView memberCountView;

	public GroupChatOptionsActivity() {
		super(R.layout.toktv_activity_groupchat_options);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!isRecreating() && !isFinishing()) {
			chatId = getIntent().getIntExtra("chatId", -1);
			// A missing chatId shows a general error toast and closes the screen before any view
			// setup.
			if (chatId < 0) {
				Log.e(TokTvConfig.chatLogTag, "ChatActivity launched without chatId parameter");
				Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
				finish();
			} else {
				setActionBarTitle(R.string.toktv_action_groupoptions);
				setHomeAsUp(true);
				// The chat field is still null at this point, so this call sets no items. The menu
				// is first built when onStart calls onChatUpdated.
				updateMenu();

				// set up adapter
				membersAdapter = new GroupChatMemberAdapter();
				((RecyclerView) findViewById(R.id.toktv_list)).setAdapter(membersAdapter);

				// find views
				subjectView = (TextView) findViewById(R.id.toktv_subject);
				memberCountView = (TextView) findViewById(R.id.toktv_count_members);

				Analytics.trackScreen(this, "Chat Details");
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!isRecreating()) {
			// Called directly before the listener is registered, so the subject and menu reflect
			// the current chat even if no update ever arrives. This call can also finish the
			// activity.
			onChatUpdated();
			getSupportLoaderManager().initLoader(0, null, this);
			// The listener is keyed by chatId and is removed with the same key in onStop.
			ChatManager2.addChatListener(chatId, this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!isRecreating()) {
			ChatManager2.removeChatListener(chatId, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return ChatManager2.createGroupMembersLoader(this, chatId);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The member count is taken from the cursor's row count. Exactly 1 uses the singular
		// string, and any other count, including 0, is formatted into the plural string.
		int count = cursor.getCount();
		if (count == 1) {
			memberCountView.setText(R.string.toktv_groupchat_onemember);
		} else {
			memberCountView.setText(getString(R.string.toktv_groupchat_moremembers, count));
		}
		membersAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		membersAdapter.swapCursor(null);
	}

	@Override
	public void onChatUpdated() {
		chat = ChatManager2.getChatById(this, chatId);
		// Both a missing chat and a chat of another type close the screen.
		if (chat != null && Chat.Type.GROUP.equals(chat.getType())) {
			subjectView.setText(StringUtils.nullToEmpty(chat.getGroupSubject()));
			updateMenu();
		} else {
			Log.e(TokTvConfig.chatLogTag, "ChatActivity launched with invalid chatId parameter (" + chatId + ")");
			finish();
		}
	}

	/**
	 * Menu rules: a left group offers only delete. Otherwise, when there is a current user, admins
	 * also get add-friend and change-subject, and every member gets clear-history and leave. A
	 * group that has not been left but has no current user gets an empty menu.
	 */
	private void updateMenu() {
		if (chat != null) {
			List<BaseActivity.ActionItem> menuItems = new ArrayList<>();
			if (!chat.isGroupLeft()) {
				User sessionUser = currentUser;
				if (sessionUser != null) {
					GroupChatMember groupMember = ChatManager2.getGroupMember(this, chatId, sessionUser);
					// getGroupMember yields null when the user is not a member, which leaves out
					// the admin-only actions.
					if (groupMember != null && GroupChatMember.Role.ADMIN.equals(groupMember.getRole())) {
						menuItems.add(new BaseActivity.ActionItem(R.drawable.toktv_action_addfriend,
								R.string.toktv_action_addfriendtogroupchat, true, new BackHandler() {
									@Override
									public void onBack() {
										openAddFriend();
									}
								}));
						menuItems.add(new BaseActivity.ActionItem(0, R.string.toktv_action_changegroupsubject, false,
								new BackHandler() {
									@Override
									public void onBack() {
										showSubjectDialog();
									}
								}));
					}
					menuItems.add(new BaseActivity.ActionItem(0, R.string.toktv_action_clearhistory, false,
							new BackHandler() {
								@Override
								public void onBack() {
									showClearHistoryDialog();
								}
							}));
					menuItems.add(new BaseActivity.ActionItem(0, R.string.toktv_action_leavegroupchat, false,
							new BackHandler() {
								@Override
								public void onBack() {
									showLeaveDialog();
								}
							}));
				}
			} else {
				menuItems.add(new BaseActivity.ActionItem(0, R.string.toktv_action_delete, false, new BackHandler() {
					@Override
					public void onBack() {
						showDeleteDialog();
					}
				}));
			}
			setMenuItems(menuItems);
		}
	}

	@SuppressLint("InflateParams")
	private void showSubjectDialog() {
		if (chat != null) {
			String subject = StringUtils.nullToEmpty(chat.getGroupSubject());

			// setup layout
			View contentView = getLayoutInflater().inflate(R.layout.toktv_activity_groupchat_options__groupsubject, null);
			final EditText editText = (EditText) contentView.findViewById(R.id.toktv_subject);
			// Caps the subject at 75 characters as it is typed.
			InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(75) };
			editText.getLayoutParams();
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			editText.setFilters(filters);
			editText.setText(subject);
			// The whole existing subject is preselected, so typing replaces it.
			editText.setSelection(0, subject.length());

			// show dialog
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
					R.style.TokTv_Dialog));
			dialogBuilder.setTitle(R.string.toktv_action_changegroupsubject);
			dialogBuilder.setView(contentView);
			dialogBuilder.setNegativeButton(R.string.toktv_cancel, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialogBuilder.setPositiveButton(R.string.toktv_action_changegroupsubject, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					String subject = editText.getText().toString().trim();
					// A subject that is empty after trimming is dropped without any request.
					if (subject.length() > 0) {
						updateSubject(subject);
					}
				}
			});
			dialogBuilder.setCancelable(true);
			dialogBuilder.show();

			KeyboardUtils.showKeyboard(editText);
		}
	}

	private void updateSubject(final String subject) {
		if (chat != null) {
			// If the subject is unchanged, no request is sent and no progress is shown.
			if (!subject.equals(chat.getGroupSubject())) {
				showProgress();
				ChatManager2.setGroupSubject(this, chat, subject, new Callback<Void>() {
					@Override
					public void onSuccess(Void response) {
						// On success the view is set straight from the submitted text. The
						// analytics value is 1 for success and 0 for failure.
						subjectView.setText(subject);
						hideProgress();

						Analytics.track(GroupChatOptionsActivity.this, "Social", "Chat", "New Subject", 1L);
					}

					@Override
					public void onError(Exception exception) {
						hideProgress();
						Toast.makeText(GroupChatOptionsActivity.this, R.string.toktv_toast_general_error,
								Toast.LENGTH_LONG).show();

						Analytics.track(GroupChatOptionsActivity.this, "Social", "Chat", "New Subject", 0L);
					}
				});
			}
		}
	}

	private void showClearHistoryDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.TokTv_Dialog));
		dialogBuilder.setTitle(R.string.toktv_action_clearhistory);
		dialogBuilder.setMessage(R.string.toktv_clearchat_confirm);
		dialogBuilder.setNegativeButton(R.string.toktv_cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialogBuilder.setPositiveButton(R.string.toktv_action_clearhistory, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				clearHistory();
			}
		});
		dialogBuilder.setCancelable(true);
		dialogBuilder.show();
	}

	private void clearHistory() {
		showProgress();
		ChatManager2.deleteChatHistory(this, chat, new Callback<Void>() {

			@Override
			public void onSuccess(Void response) {
				hideProgress();
				// After the history is cleared, the options screen closes.
				finish();

				Analytics.track(GroupChatOptionsActivity.this, "Social", "Chat", "Clear");
			}

			@Override
			public void onError(Exception exception) {
				Log.e(TokTvConfig.chatLogTag, "unexpected error while deleting history for chat " + chat.getId(), exception);
				hideProgress();
				Toast.makeText(GroupChatOptionsActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	private void showDeleteDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.TokTv_Dialog));
		dialogBuilder.setTitle(R.string.toktv_action_delete);
		dialogBuilder.setMessage(R.string.toktv_deletechat_confirm);
		dialogBuilder.setNegativeButton(R.string.toktv_cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialogBuilder.setPositiveButton(R.string.toktv_action_delete, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteChat();
			}
		});
		dialogBuilder.setCancelable(true);
		dialogBuilder.show();
	}

	private void deleteChat() {
		showProgress();
		// Unlike clearHistory, success here only hides the progress and tracks the event; it does
		// not finish the activity.
		ChatManager2.deleteChat(this, chat, new Callback<Void>() {

			@Override
			public void onSuccess(Void response) {
				hideProgress();

				Analytics.track(GroupChatOptionsActivity.this, "Social", "Chat", "Delete");
			}

			@Override
			public void onError(Exception exception) {
				Log.e(TokTvConfig.chatLogTag, "unexpected error while deleting chat " + chat.getId(), exception);
				hideProgress();
				Toast.makeText(GroupChatOptionsActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	private void showLeaveDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.TokTv_Dialog));
		dialogBuilder.setTitle(R.string.toktv_action_leavegroupchat);
		dialogBuilder.setMessage(R.string.toktv_leavegroupchat_confirm);
		dialogBuilder.setNegativeButton(R.string.toktv_cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialogBuilder.setPositiveButton(R.string.toktv_action_leavegroupchat, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				leaveChat();
			}
		});
		dialogBuilder.setCancelable(true);
		dialogBuilder.show();
	}

	private void leaveChat() {
		showProgress();
		User sessionUser = Session.getCurrentUser();
		if (sessionUser != null) {
			// Leaving uses the session user from Session, while updateMenu uses the currentUser
			// field.
			ChatManager2.leaveGroupChat(this, chat, sessionUser, new Callback<Void>() {

				@Override
				public void onSuccess(Void response) {
					hideProgress();

					Analytics.track(GroupChatOptionsActivity.this, "Social", "Chat", "Leave");
				}

				@Override
				public void onError(Exception exception) {
					Log.e(TokTvConfig.chatLogTag, "unexpected error while leaving group chat " + chat.getId(), exception);
					hideProgress();
					Toast.makeText(GroupChatOptionsActivity.this, R.string.toktv_toast_general_error,
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	private void openAddFriend() {
		Intent intent = new Intent(this, GroupChatAddFriendActivity.class);
		// Request code 10 must match the check in onActivityResult.
		ActivityLauncher.startActivityForResult(this, intent, 10);
	}

	private void showAddFriendDialog(final User user) {
		GroupChatMember groupMember = ChatManager2.getGroupMember(this, chatId, user);
		// A user who is already a member gets a toast instead of the confirm dialog.
		if (groupMember != null) {
			Toast.makeText(this, R.string.toktv_action_friendalreadyingroupchat, Toast.LENGTH_LONG).show();
		} else {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.TokTv_Dialog));
			dialogBuilder.setTitle(R.string.toktv_action_addfriendtogroupchat_confirm_title);
			dialogBuilder.setMessage(getString(R.string.toktv_action_addfriendtogroupchat_confirm_message,
					user.getDisplayName()));
			dialogBuilder.setNegativeButton(R.string.toktv_cancel, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialogBuilder.setPositiveButton(R.string.toktv_confirm, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					addFriendToChat(user);
				}
			});
			dialogBuilder.setCancelable(true);
			dialogBuilder.show();
		}
	}

	private void addFriendToChat(final User user) {
		showProgress();
		ChatManager2.addGroupMember(this, chat, user, new Callback<Void>() {
			@Override
			public void onSuccess(Void response) {
				hideProgress();

				// The analytics value is 1 for an added member and 0 for a failed add.
				Analytics.track(GroupChatOptionsActivity.this, "Social", "Chat", "Add", 1L);
			}

			@Override
			public void onError(Exception exception) {
				Log.e(TokTvConfig.chatLogTag, "unexpected error while inviting user " + user.getJid() + " to group chat "
						+ chat.getGroupId(), exception);
				hideProgress();
				Toast.makeText(GroupChatOptionsActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG)
						.show();

				Analytics.track(GroupChatOptionsActivity.this, "Social", "Chat", "Add", 0L);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only picker results with request code 10 and RESULT_OK are handled. A missing "userId"
		// extra becomes "" before trimming.
		if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
			String userId = StringUtils.nullToEmpty(data.getStringExtra("userId")).trim();
			User user;
			try {
				// An invalid jid throws InvalidJidException, which is only logged, so no dialog
				// appears.
				user = UserManager.getUserByJid(this, userId);
				showAddFriendDialog(user);
			} catch (InvalidJidException e) {
				Log.e(TokTvConfig.chatLogTag, "invalid jid in user selection: " + userId, e);
			}
		}
	}

}
