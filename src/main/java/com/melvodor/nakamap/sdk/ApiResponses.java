/*
 * Turns the JSON object of each reply into a typed response object. Every Parser implementation
 * reads fixed keys with org.json getters, which throw JSONException when a required key is absent
 * or of the wrong type, while optional keys fall back through JsonUtils.optStringOrDefault or the
 * opt getters. The helpers users, groupDetails and category build the lists and the nested
 * category tree that several parsers share. Each parser keeps one shared instance returned by
 * getInstance, and the responses that carry data have final fields set by package-private
 * constructors, so only code in this package fills them. Responses with no fields come from
 * parsers that read no key.
 */
package com.melvodor.nakamap.sdk;

import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.PublicCategoryValue;
import com.melvodor.libnakamap.value.UserContactValue;
import com.melvodor.libnakamap.value.UserValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The replies of NakamapApi and NakamapApi2, one Response and one Parser per reply. A response
 * carries what its reply holds; a reply that is only a success flag is accepted as any JSON object.
 */
public final class ApiResponses {

	/**
	 * Reads the JSON object of a 2xx reply. A reply that lacks what the response needs makes
	 * parse throw, and ApiClient.execute then returns null, so the call reports the status and body.
	 */
	public static interface Parser<T> {
		/**
		 * Implementations shown here read only from json and keep no fields, so one instance
		 * serves every call. A JSONException thrown by a getX getter on a missing or mistyped key
		 * is the only way a parser rejects a reply; no parser returns null itself.
		 */
		public T parse(JSONObject json) throws JSONException;
	}

	/**
	 * Builds one UserValue per element, in array order. A JSONException from any single element
	 * ends the whole parse, so one malformed entry loses the entire list, not just that user. An
	 * empty array gives an empty list, never null.
	 */
	static List<UserValue> users(JSONArray array) throws JSONException {
		List<UserValue> users = new ArrayList<UserValue>();
		for (int i = 0; i < array.length(); i++)
			users.add(new UserValue(array.getJSONObject(i)));
		return users;
	}

	/**
	 * Same loop as users, but for group details; it serves every reply whose groups arrive as a
	 * plain array of group objects: search, a user's visible groups, the profile's public groups
	 * and both group lists.
	 */
	static List<GroupDetailValue> groupDetails(JSONArray array) throws JSONException {
		List<GroupDetailValue> groups = new ArrayList<GroupDetailValue>();
		for (int i = 0; i < array.length(); i++)
			groups.add(new GroupDetailValue(array.getJSONObject(i)));
		return groups;
	}

	/** A category with its items; a sub-category among them comes with its own items when the reply nests them. */
	static PublicCategoryValue category(JSONObject json) throws JSONException {
		// Holds each child in reply order, keyed by the child's type string. The value is either a
		// nested category or a group, so the value type must be a supertype of both
		// PublicCategoryValue and GroupDetailValue.
		List<ContactItem<String, CategoryValue>> items = new ArrayList<ContactItem<String, CategoryValue>>();
		// optJSONArray gives null when items is absent or not an array; the null check in the loop
		// condition turns that into an empty item list instead of an error.
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			// A child of type "category" recurses into its "category" object, so the tree is as
			// deep as the reply nests it. Any other type, known or not, is read as a group from
			// its "group" object, which must then exist. Example: items
			// [{type:"category",category:{id:"c2"}},{type:"group",group:{…}}] gives two items, the
			// first a PublicCategoryValue with an empty item list of its own.
			String type = item.getString("type");
			items.add(new ContactItem<String, CategoryValue>(type, "category".equals(type) ? category(item.getJSONObject("category"))
					: new GroupDetailValue(item.getJSONObject("group"))));
		}
		// Only id is required. Name, description, type, parent_id and cursor fall back to "" when
		// absent, and the sixth argument is the literal "" for every category, since no key is
		// read for it.
		return new PublicCategoryValue(json.getString("id"), JsonUtils.optStringOrDefault(json, "name", ""),
				JsonUtils.optStringOrDefault(json, "description", ""), JsonUtils.optStringOrDefault(json, "type", ""),
				JsonUtils.optStringOrDefault(json, "parent_id", ""), "", JsonUtils.optStringOrDefault(json, "cursor", ""), items);
	}

	public static final class SignupFreeResponse {
		public final UserValue user;

		SignupFreeResponse(UserValue user) {
			this.user = user;
		}
	}

	/**
	 * Requires a "user" object at the top level. A reply without one throws, rather than yielding
	 * a response whose user is null.
	 */
	public static final class SignupFreeParser implements Parser<SignupFreeResponse> {
		private static final SignupFreeParser instance = new SignupFreeParser();

		/**
		 * Returns the instance made when the class loads. Because parse keeps no state, the same
		 * object can be handed to any number of calls.
		 */
		public static SignupFreeParser getInstance() {
			return instance;
		}

		@Override
		public SignupFreeResponse parse(JSONObject json) throws JSONException {
			// UserValue is built straight from the nested object; any further checks on its fields
			// happen inside that constructor.
			return new SignupFreeResponse(new UserValue(json.getJSONObject("user")));
		}
	}

	public static final class AppResponse {
		/**
		 * Required. The parser throws without it, so a response always has a uid even when the
		 * other two fields are empty strings.
		 */
		public final String uid;
		public final String name;
		public final String description;

		AppResponse(String uid, String name, String description) {
			this.uid = uid;
			this.name = name;
			this.description = description;
		}
	}

	public static final class AppParser implements Parser<AppResponse> {
		private static final AppParser instance = new AppParser();

		public static AppParser getInstance() {
			return instance;
		}

		@Override
		public AppResponse parse(JSONObject json) throws JSONException {
			// The app's fields sit one level down under "app". Only uid is required; name and
			// description default to "", so a sparse app object still parses.
			JSONObject app = json.getJSONObject("app");
			return new AppResponse(app.getString("uid"), JsonUtils.optStringOrDefault(app, "name", ""), JsonUtils.optStringOrDefault(app, "description", ""));
		}
	}

	public static final class ReportResponse {
		/**
		 * Copied from the reply as it is. A response can therefore exist with success false, and
		 * callers must check the flag instead of treating the response itself as success.
		 */
		public final boolean success;

		ReportResponse(boolean success) {
			this.success = success;
		}
	}

	public static final class ReportParser implements Parser<ReportResponse> {
		private static final ReportParser instance = new ReportParser();

		public static ReportParser getInstance() {
			return instance;
		}

		@Override
		public ReportResponse parse(JSONObject json) throws JSONException {
			// getBoolean throws when success is missing. In org.json it also accepts the strings
			// "true" and "false", so a quoted flag parses the same as a bare one.
			return new ReportResponse(json.getBoolean("success"));
		}
	}

	public static final class CreatePublicGroupResponse {
		public final GroupValue group;

		CreatePublicGroupResponse(GroupValue group) {
			this.group = group;
		}
	}

	public static final class CreatePublicGroupParser implements Parser<CreatePublicGroupResponse> {
		private static final CreatePublicGroupParser instance = new CreatePublicGroupParser();

		public static CreatePublicGroupParser getInstance() {
			return instance;
		}

		@Override
		public CreatePublicGroupResponse parse(JSONObject json) throws JSONException {
			// Reads only the group summary from "group". Unlike GroupCreateParser, it builds no
			// GroupDetailValue and no chat list, even if the reply carries them.
			return new CreatePublicGroupResponse(new GroupValue(json.getJSONObject("group")));
		}
	}

	public static final class PublicGroupTreeResponse {
		/**
		 * The root of the tree, with each nested category already parsed by category.
		 */
		public final PublicCategoryValue category;

		PublicGroupTreeResponse(PublicCategoryValue category) {
			this.category = category;
		}
	}

	public static final class PublicGroupTreeParser implements Parser<PublicGroupTreeResponse> {
		private static final PublicGroupTreeParser instance = new PublicGroupTreeParser();

		public static PublicGroupTreeParser getInstance() {
			return instance;
		}

		@Override
		public PublicGroupTreeResponse parse(JSONObject json) throws JSONException {
			// The root sits under "category", and category handles all of its children. A root
			// without an id throws, while a root without items just comes back with an empty item
			// list.
			return new PublicGroupTreeResponse(category(json.getJSONObject("category")));
		}
	}

	public static final class PublicGroupSearchResponse {
		public final List<GroupDetailValue> groups;

		PublicGroupSearchResponse(List<GroupDetailValue> groups) {
			this.groups = groups;
		}
	}

	public static final class PublicGroupSearchParser implements Parser<PublicGroupSearchResponse> {
		private static final PublicGroupSearchParser instance = new PublicGroupSearchParser();

		public static PublicGroupSearchParser getInstance() {
			return instance;
		}

		@Override
		public PublicGroupSearchResponse parse(JSONObject json) throws JSONException {
			// groups is required even when there are no matches. An absent key throws instead of
			// giving an empty list, so an empty result needs an empty array in the reply.
			return new PublicGroupSearchResponse(groupDetails(json.getJSONArray("groups")));
		}
	}

	public static final class GroupVisibilityResponse {
	}

	public static final class GroupVisibilityParser implements Parser<GroupVisibilityResponse> {
		private static final GroupVisibilityParser instance = new GroupVisibilityParser();

		public static GroupVisibilityParser getInstance() {
			return instance;
		}

		@Override
		public GroupVisibilityResponse parse(JSONObject json) throws JSONException {
			// Reads no key, so any JSON object, even an empty one, produces a response.
			return new GroupVisibilityResponse();
		}
	}

	public static final class UserVisibleGroupsResponse {
		/** A page of the user's public groups that the asking user may see. */
		public final List<GroupDetailValue> groups;
		/** The next page's cursor, "0" after the last. */
		public final String nextCursor;

		UserVisibleGroupsResponse(List<GroupDetailValue> groups, String nextCursor) {
			this.groups = groups;
			this.nextCursor = nextCursor;
		}
	}

	public static final class UserVisibleGroupsParser implements Parser<UserVisibleGroupsResponse> {
		private static final UserVisibleGroupsParser instance = new UserVisibleGroupsParser();

		public static UserVisibleGroupsParser getInstance() {
			return instance;
		}

		@Override
		public UserVisibleGroupsResponse parse(JSONObject json) throws JSONException {
			// When the reply omits next_cursor, the cursor defaults to "0", so a reply without a
			// cursor reads as the last page and a paging loop stops there.
			return new UserVisibleGroupsResponse(groupDetails(json.getJSONArray("groups")), JsonUtils.optStringOrDefault(json, "next_cursor", "0"));
		}
	}

	/** The reply of the asking user's own public groups, and of every public group. */
	public static final class PublicGroupsResponse {
		/** Each group with the asking user's profile visibility of it: "0", "1" or "2". */
		public final List<ContactItem<GroupDetailValue, String>> items;

		PublicGroupsResponse(List<ContactItem<GroupDetailValue, String>> items) {
			this.items = items;
		}
	}

	public static final class PublicGroupsParser implements Parser<PublicGroupsResponse> {
		private static final PublicGroupsParser instance = new PublicGroupsParser();

		public static PublicGroupsParser getInstance() {
			return instance;
		}

		@Override
		public PublicGroupsResponse parse(JSONObject json) throws JSONException {
			// items is required. Each element must be an object holding both a "group" object and
			// a "visibility" string, so one item missing its visibility throws for the whole
			// reply.
			JSONArray array = json.getJSONArray("items");
			List<ContactItem<GroupDetailValue, String>> items = new ArrayList<ContactItem<GroupDetailValue, String>>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// The visibility string is stored as it comes, with no check against the expected
				// values.
				items.add(new ContactItem<GroupDetailValue, String>(new GroupDetailValue(item.getJSONObject("group")), item.getString("visibility")));
			}
			return new PublicGroupsResponse(items);
		}
	}

	public static final class AddContactResponse {
		public final boolean success;

		AddContactResponse(boolean success) {
			this.success = success;
		}
	}

	public static final class AddContactParser implements Parser<AddContactResponse> {
		private static final AddContactParser instance = new AddContactParser();

		public static AddContactParser getInstance() {
			return instance;
		}

		@Override
		public AddContactResponse parse(JSONObject json) throws JSONException {
			// As in ReportParser, a missing success key throws, while a false value still yields a
			// response that callers must inspect.
			return new AddContactResponse(json.getBoolean("success"));
		}
	}

	public static final class UploadContacts2Response {
	}

	public static final class UploadContacts2Parser implements Parser<UploadContacts2Response> {
		private static final UploadContacts2Parser instance = new UploadContacts2Parser();

		public static UploadContacts2Parser getInstance() {
			return instance;
		}

		@Override
		public UploadContacts2Response parse(JSONObject json) throws JSONException {
			// No key is read; the reply body plays no part beyond being a JSON object.
			return new UploadContacts2Response();
		}
	}

	public static final class ContactsResponse {
		public final List<UserContactValue> contacts;

		ContactsResponse(List<UserContactValue> contacts) {
			this.contacts = contacts;
		}
	}

	public static final class ContactsParser implements Parser<ContactsResponse> {
		private static final ContactsParser instance = new ContactsParser();

		public static ContactsParser getInstance() {
			return instance;
		}

		@Override
		public ContactsResponse parse(JSONObject json) throws JSONException {
			// Each contact is parsed as a full UserValue first, then its uid, name, description,
			// icon, contacts count and contacted date are copied into a UserContactValue. The
			// fixed value 1 is passed in the sixth place for every contact. Anything UserValue
			// holds beyond these getters is dropped.
			List<UserContactValue> contacts = new ArrayList<UserContactValue>();
			for (UserValue user : users(json.getJSONArray("contacts")))
				contacts.add(new UserContactValue(user.getUid(), user.getName(), user.getDescription(), user.getIcon(), user.getContactsCount(), 1, user.getContactedDate()));
			return new ContactsResponse(contacts);
		}
	}

	public static final class RecommendedContactsResponse {
		/** Sections: a label, and users each with the reason for recommending them. */
		public final List<ContactItem<String, List<ContactItem<UserValue, String>>>> contacts;

		RecommendedContactsResponse(List<ContactItem<String, List<ContactItem<UserValue, String>>>> contacts) {
			this.contacts = contacts;
		}
	}

	public static final class RecommendedContactsParser implements Parser<RecommendedContactsResponse> {
		private static final RecommendedContactsParser instance = new RecommendedContactsParser();

		public static RecommendedContactsParser getInstance() {
			return instance;
		}

		@Override
		public RecommendedContactsResponse parse(JSONObject json) throws JSONException {
			// Reads two levels. Each section needs a "users" array and a "label", and each entry
			// needs a "user" object, while its reason defaults to "". Example: contacts
			// [{label:"A",users:[{user:{…}}]}] gives one section labelled A holding one user with
			// reason "".
			JSONArray sections = json.getJSONArray("contacts");
			List<ContactItem<String, List<ContactItem<UserValue, String>>>> contacts = new ArrayList<ContactItem<String, List<ContactItem<UserValue, String>>>>();
			for (int i = 0; i < sections.length(); i++) {
				JSONObject section = sections.getJSONObject(i);
				JSONArray array = section.getJSONArray("users");
				List<ContactItem<UserValue, String>> users = new ArrayList<ContactItem<UserValue, String>>();
				for (int j = 0; j < array.length(); j++) {
					JSONObject entry = array.getJSONObject(j);
					users.add(new ContactItem<UserValue, String>(new UserValue(entry.getJSONObject("user")), JsonUtils.optStringOrDefault(entry, "reason", "")));
				}
				// The label is read only after the section's users are parsed, so a section
				// missing its label throws after that work is done; either way the whole reply
				// fails and no partial list comes back.
				contacts.add(new ContactItem<String, List<ContactItem<UserValue, String>>>(section.getString("label"), users));
			}
			return new RecommendedContactsResponse(contacts);
		}
	}

	public static final class RemoveContactsResponse {
		public final boolean success;

		RemoveContactsResponse(boolean success) {
			this.success = success;
		}
	}

	public static final class RemoveContactsParser implements Parser<RemoveContactsResponse> {
		private static final RemoveContactsParser instance = new RemoveContactsParser();

		public static RemoveContactsParser getInstance() {
			return instance;
		}

		@Override
		public RemoveContactsResponse parse(JSONObject json) throws JSONException {
			// success is required. Its value, true or false, passes through unchanged.
			return new RemoveContactsResponse(json.getBoolean("success"));
		}
	}

	public static final class RemoveContacts2Response {
	}

	public static final class RemoveContacts2Parser implements Parser<RemoveContacts2Response> {
		private static final RemoveContacts2Parser instance = new RemoveContacts2Parser();

		public static RemoveContacts2Parser getInstance() {
			return instance;
		}

		@Override
		public RemoveContacts2Response parse(JSONObject json) throws JSONException {
			// Ignores the body. Unlike RemoveContactsParser, this parser keeps no success flag
			// even if the reply has one.
			return new RemoveContacts2Response();
		}
	}

	public static final class ExternalIdResponse {
	}

	public static final class ExternalIdParser implements Parser<ExternalIdResponse> {
		private static final ExternalIdParser instance = new ExternalIdParser();

		public static ExternalIdParser getInstance() {
			return instance;
		}

		@Override
		public ExternalIdResponse parse(JSONObject json) throws JSONException {
			// Produces an empty response whatever keys the reply holds.
			return new ExternalIdResponse();
		}
	}

	public static final class UpdateProfileResponse {
		/** The user as the profile now stands. */
		public final UserValue user;

		UpdateProfileResponse(UserValue user) {
			this.user = user;
		}
	}

	public static final class UpdateProfileParser implements Parser<UpdateProfileResponse> {
		private static final UpdateProfileParser instance = new UpdateProfileParser();

		public static UpdateProfileParser getInstance() {
			return instance;
		}

		@Override
		public UpdateProfileResponse parse(JSONObject json) throws JSONException {
			// Needs the "user" object; a reply that reports the update without returning the user
			// throws.
			return new UpdateProfileResponse(new UserValue(json.getJSONObject("user")));
		}
	}

	public static final class AddBlockingUsersResponse {
	}

	public static final class AddBlockingUsersParser implements Parser<AddBlockingUsersResponse> {
		private static final AddBlockingUsersParser instance = new AddBlockingUsersParser();

		public static AddBlockingUsersParser getInstance() {
			return instance;
		}

		@Override
		public AddBlockingUsersResponse parse(JSONObject json) throws JSONException {
			// No key is read, so the reply's content is not checked.
			return new AddBlockingUsersResponse();
		}
	}

	public static final class RemoveBlockingUsersResponse {
	}

	public static final class RemoveBlockingUsersParser implements Parser<RemoveBlockingUsersResponse> {
		private static final RemoveBlockingUsersParser instance = new RemoveBlockingUsersParser();

		public static RemoveBlockingUsersParser getInstance() {
			return instance;
		}

		@Override
		public RemoveBlockingUsersResponse parse(JSONObject json) throws JSONException {
			// Mirrors AddBlockingUsersParser and reads nothing from the reply.
			return new RemoveBlockingUsersResponse();
		}
	}

	public static final class BlockingUsersResponse {
		public final List<UserValue> users;

		BlockingUsersResponse(List<UserValue> users) {
			this.users = users;
		}
	}

	public static final class BlockingUsersParser implements Parser<BlockingUsersResponse> {
		private static final BlockingUsersParser instance = new BlockingUsersParser();

		public static BlockingUsersParser getInstance() {
			return instance;
		}

		@Override
		public BlockingUsersResponse parse(JSONObject json) throws JSONException {
			// Goes through users, so every entry of the required "users" array must be a complete
			// user object.
			return new BlockingUsersResponse(users(json.getJSONArray("users")));
		}
	}

	public static final class ProfileUpdateResponse {
		public final String icon;

		ProfileUpdateResponse(String icon) {
			this.icon = icon;
		}
	}

	public static final class ProfileUpdateParser implements Parser<ProfileUpdateResponse> {
		private static final ProfileUpdateParser instance = new ProfileUpdateParser();

		public static ProfileUpdateParser getInstance() {
			return instance;
		}

		@Override
		public ProfileUpdateResponse parse(JSONObject json) throws JSONException {
			// icon is required, so a reply lacking it makes parse throw; the string is kept
			// exactly as sent.
			return new ProfileUpdateResponse(json.getString("icon"));
		}
	}

	public static final class CoverUpdateResponse {
	}

	public static final class CoverUpdateParser implements Parser<CoverUpdateResponse> {
		private static final CoverUpdateParser instance = new CoverUpdateParser();

		public static CoverUpdateParser getInstance() {
			return instance;
		}

		@Override
		public CoverUpdateResponse parse(JSONObject json) throws JSONException {
			// Reads no key; a changed cover returns nothing for the caller to store.
			return new CoverUpdateResponse();
		}
	}

	public static final class MeResponse {
		public final UserValue user;

		MeResponse(UserValue user) {
			this.user = user;
		}
	}

	public static final class MeParser implements Parser<MeResponse> {
		private static final MeParser instance = new MeParser();

		public static MeParser getInstance() {
			return instance;
		}

		@Override
		public MeResponse parse(JSONObject json) throws JSONException {
			// Same reading as ProfileParser and UpdateProfileParser: one required "user" object.
			return new MeResponse(new UserValue(json.getJSONObject("user")));
		}
	}

	public static final class SettingsResponse {
		public final boolean searchable;
		public final boolean receiveFriendsNotice;
		public final boolean receiveNewsNotice;

		/**
		 * All three flags are required. They are read straight from the object under "settings",
		 * so a reply missing any one of them throws and no partial settings come back.
		 */
		SettingsResponse(JSONObject json) throws JSONException {
			searchable = json.getBoolean("searchable");
			receiveFriendsNotice = json.getBoolean("receive_friends_notice");
			receiveNewsNotice = json.getBoolean("receive_news_notice");
		}
	}

	public static final class SettingsParser implements Parser<SettingsResponse> {
		private static final SettingsParser instance = new SettingsParser();

		public static SettingsParser getInstance() {
			return instance;
		}

		@Override
		public SettingsResponse parse(JSONObject json) throws JSONException {
			// The settings sit one level down; the constructor above does the key reading.
			return new SettingsResponse(json.getJSONObject("settings"));
		}
	}

	public static final class SearchableResponse {
	}

	public static final class SearchableParser implements Parser<SearchableResponse> {
		private static final SearchableParser instance = new SearchableParser();

		public static SearchableParser getInstance() {
			return instance;
		}

		@Override
		public SearchableResponse parse(JSONObject json) throws JSONException {
			// Any JSON object is accepted; the flag's new value is not read back.
			return new SearchableResponse();
		}
	}

	public static final class ReceiveFriendsNoticeResponse {
	}

	public static final class ReceiveFriendsNoticeParser implements Parser<ReceiveFriendsNoticeResponse> {
		private static final ReceiveFriendsNoticeParser instance = new ReceiveFriendsNoticeParser();

		public static ReceiveFriendsNoticeParser getInstance() {
			return instance;
		}

		@Override
		public ReceiveFriendsNoticeResponse parse(JSONObject json) throws JSONException {
			// Reads nothing; callers that need the stored value must fetch the settings again.
			return new ReceiveFriendsNoticeResponse();
		}
	}

	public static final class ReceiveNewsNoticeResponse {
	}

	public static final class ReceiveNewsNoticeParser implements Parser<ReceiveNewsNoticeResponse> {
		private static final ReceiveNewsNoticeParser instance = new ReceiveNewsNoticeParser();

		public static ReceiveNewsNoticeParser getInstance() {
			return instance;
		}

		@Override
		public ReceiveNewsNoticeResponse parse(JSONObject json) throws JSONException {
			// Like the other two settings setters, this accepts any JSON object without reading
			// it.
			return new ReceiveNewsNoticeResponse();
		}
	}

	public static final class ProfileResponse {
		public final UserValue user;

		ProfileResponse(UserValue user) {
			this.user = user;
		}
	}

	public static final class ProfileParser implements Parser<ProfileResponse> {
		private static final ProfileParser instance = new ProfileParser();

		public static ProfileParser getInstance() {
			return instance;
		}

		@Override
		public ProfileResponse parse(JSONObject json) throws JSONException {
			// A "user" object is required at the top level.
			return new ProfileResponse(new UserValue(json.getJSONObject("user")));
		}
	}

	public static final class UserInfoResponse {
		public final ProfileData profile;

		UserInfoResponse(ProfileData profile) {
			this.profile = profile;
		}
	}

	public static final class UserInfoParser implements Parser<UserInfoResponse> {
		private static final UserInfoParser instance = new UserInfoParser();

		public static UserInfoParser getInstance() {
			return instance;
		}

		@Override
		public UserInfoResponse parse(JSONObject json) throws JSONException {
			// The user and the first page of public groups sit under "profile". user and
			// public_groups are required, and next_cursor defaults to "0", the same fallback as
			// UserVisibleGroupsParser, so paging that starts from either reply stops the same way.
			JSONObject profile = json.getJSONObject("profile");
			return new UserInfoResponse(new ProfileData(new UserValue(profile.getJSONObject("user")),
					groupDetails(profile.getJSONArray("public_groups")), JsonUtils.optStringOrDefault(profile, "next_cursor", "0")));
		}
	}

	public static final class UserSearchResponse {
		public final List<UserValue> users;

		UserSearchResponse(List<UserValue> users) {
			this.users = users;
		}
	}

	public static final class UserSearchParser implements Parser<UserSearchResponse> {
		private static final UserSearchParser instance = new UserSearchParser();

		public static UserSearchParser getInstance() {
			return instance;
		}

		@Override
		public UserSearchResponse parse(JSONObject json) throws JSONException {
			// Goes through users; the "users" array must be present even when the search finds no
			// one.
			return new UserSearchResponse(users(json.getJSONArray("users")));
		}
	}

	public static final class InvitationResponse {
		public final String uid;
		/** The uid of the group that the invitation is to. */
		public final String group;
		/** The uid of the user that sent it. */
		public final String sender;
		public final String message;

		InvitationResponse(String uid, String group, String sender, String message) {
			this.uid = uid;
			this.group = group;
			this.sender = sender;
			this.message = message;
		}
	}

	public static final class InvitationParser implements Parser<InvitationResponse> {
		private static final InvitationParser instance = new InvitationParser();

		public static InvitationParser getInstance() {
			return instance;
		}

		@Override
		public InvitationResponse parse(JSONObject json) throws JSONException {
			// uid, group and sender are required. Only message defaults to "", so an invitation
			// sent without a message still parses.
			JSONObject invitation = json.getJSONObject("invitation");
			return new InvitationResponse(invitation.getString("uid"), invitation.getString("group"), invitation.getString("sender"),
					JsonUtils.optStringOrDefault(invitation, "message", ""));
		}
	}

	public static final class InvitationRecipientsResponse {
	}

	public static final class InvitationRecipientsParser implements Parser<InvitationRecipientsResponse> {
		private static final InvitationRecipientsParser instance = new InvitationRecipientsParser();

		public static InvitationRecipientsParser getInstance() {
			return instance;
		}

		@Override
		public InvitationRecipientsResponse parse(JSONObject json) throws JSONException {
			// The reply is not read; no recipient list comes back from it.
			return new InvitationRecipientsResponse();
		}
	}

	public static final class StampsResponse {
		public final List<Stamp> stamps;

		StampsResponse(List<Stamp> stamps) {
			this.stamps = stamps;
		}

		public static final class Stamp {
			public final String uid;
			public final String name;
			/** The URL of the stamp's picture. */
			public final String image;
			/** The user has unlocked it. */
			public final boolean unlocked;

			/**
			 * uid is required and name and image default to "". optBoolean gives false when
			 * unlocked is absent, so a stamp without the flag reads as locked rather than failing.
			 */
			Stamp(JSONObject json) throws JSONException {
				uid = json.getString("uid");
				name = JsonUtils.optStringOrDefault(json, "name", "");
				image = JsonUtils.optStringOrDefault(json, "image", "");
				unlocked = json.optBoolean("unlocked");
			}
		}
	}

	public static final class StampsParser implements Parser<StampsResponse> {
		private static final StampsParser instance = new StampsParser();

		public static StampsParser getInstance() {
			return instance;
		}

		@Override
		public StampsResponse parse(JSONObject json) throws JSONException {
			// The per-entry reading lives in Stamp's constructor; the "stamps" array itself is
			// required.
			List<StampsResponse.Stamp> stamps = new ArrayList<StampsResponse.Stamp>();
			JSONArray array = json.getJSONArray("stamps");
			for (int i = 0; i < array.length(); i++)
				stamps.add(new StampsResponse.Stamp(array.getJSONObject(i)));
			return new StampsResponse(stamps);
		}
	}

	public static final class StampUnlockResponse {
	}

	public static final class StampUnlockParser implements Parser<StampUnlockResponse> {
		private static final StampUnlockParser instance = new StampUnlockParser();

		public static StampUnlockParser getInstance() {
			return instance;
		}

		@Override
		public StampUnlockResponse parse(JSONObject json) throws JSONException {
			// Reads no key; callers learn the new state only by fetching the stamps again.
			return new StampUnlockResponse();
		}
	}

	public static final class UnlockedStampResponse {
		/** Whether the asking user has unlocked the stamp. */
		public final boolean unlocked;

		UnlockedStampResponse(boolean unlocked) {
			this.unlocked = unlocked;
		}
	}

	public static final class UnlockedStampParser implements Parser<UnlockedStampResponse> {
		private static final UnlockedStampParser instance = new UnlockedStampParser();

		public static UnlockedStampParser getInstance() {
			return instance;
		}

		@Override
		public UnlockedStampResponse parse(JSONObject json) throws JSONException {
			// Unlike Stamp.unlocked, this uses getBoolean, so here a missing unlocked key fails
			// the parse instead of reading as false.
			return new UnlockedStampResponse(json.getBoolean("unlocked"));
		}
	}

	public static final class AdRecommendsResponse {
		public final List<AdResponse.RecommendedApp> apps;

		AdRecommendsResponse(List<AdResponse.RecommendedApp> apps) {
			this.apps = apps;
		}
	}

	public static final class AdRecommendsParser implements Parser<AdRecommendsResponse> {
		private static final AdRecommendsParser instance = new AdRecommendsParser();

		public static AdRecommendsParser getInstance() {
			return instance;
		}

		@Override
		public AdRecommendsResponse parse(JSONObject json) throws JSONException {
			// Each element of the required "apps" array is handed to AdResponse.RecommendedApp,
			// whose constructor does the per-app reading; order follows the reply.
			List<AdResponse.RecommendedApp> apps = new ArrayList<AdResponse.RecommendedApp>();
			JSONArray array = json.getJSONArray("apps");
			for (int i = 0; i < array.length(); i++)
				apps.add(new AdResponse.RecommendedApp(array.getJSONObject(i)));
			return new AdRecommendsResponse(apps);
		}
	}

	public static final class RankingResponse {
		/** Best first. */
		public final List<Rank> ranks;

		RankingResponse(List<Rank> ranks) {
			this.ranks = ranks;
		}

		public static final class Rank {
			public final int rank;
			public final UserValue user;
			public final long score;

			/**
			 * rank, user and score are all required. score is read as a long, so values past the
			 * int range keep their full size, while rank is held as an int.
			 */
			Rank(JSONObject json) throws JSONException {
				rank = json.getInt("rank");
				user = new UserValue(json.getJSONObject("user"));
				score = json.getLong("score");
			}
		}
	}

	public static final class RankingParser implements Parser<RankingResponse> {
		private static final RankingParser instance = new RankingParser();

		public static RankingParser getInstance() {
			return instance;
		}

		@Override
		public RankingResponse parse(JSONObject json) throws JSONException {
			List<RankingResponse.Rank> ranks = new ArrayList<RankingResponse.Rank>();
			// The ranks sit one level down under "ranking"; a missing ranking object or ranks
			// array throws. The list keeps the reply's order, with no sorting here.
			JSONArray array = json.getJSONObject("ranking").getJSONArray("ranks");
			for (int i = 0; i < array.length(); i++)
				ranks.add(new RankingResponse.Rank(array.getJSONObject(i)));
			return new RankingResponse(ranks);
		}
	}

	public static final class RankingsResponse {
		public final List<Ranking> rankings;

		RankingsResponse(List<Ranking> rankings) {
			this.rankings = rankings;
		}

		public static final class Ranking {
			public final String id;
			public final String name;

			/**
			 * id is required; name defaults to "" so a ranking with no name still appears in the
			 * list.
			 */
			Ranking(JSONObject json) throws JSONException {
				id = json.getString("id");
				name = JsonUtils.optStringOrDefault(json, "name", "");
			}
		}
	}

	public static final class RankingsParser implements Parser<RankingsResponse> {
		private static final RankingsParser instance = new RankingsParser();

		public static RankingsParser getInstance() {
			return instance;
		}

		@Override
		public RankingsResponse parse(JSONObject json) throws JSONException {
			List<RankingsResponse.Ranking> rankings = new ArrayList<RankingsResponse.Ranking>();
			// The "rankings" array is required, and each element goes through Ranking's
			// constructor in reply order.
			JSONArray array = json.getJSONArray("rankings");
			for (int i = 0; i < array.length(); i++)
				rankings.add(new RankingsResponse.Ranking(array.getJSONObject(i)));
			return new RankingsResponse(rankings);
		}
	}

	public static final class AppDataResponse {
		/** The asking user's app data, each value by its key. */
		public final Map<String, String> appData;

		AppDataResponse(Map<String, String> appData) {
			this.appData = appData;
		}
	}

	public static final class AppDataParser implements Parser<AppDataResponse> {
		private static final AppDataParser instance = new AppDataParser();

		public static AppDataParser getInstance() {
			return instance;
		}

		@Override
		public AppDataResponse parse(JSONObject json) throws JSONException {
			// Every key of the required "appdata" object becomes a map entry, read with getString.
			// The HashMap keeps no order, so callers look values up by key. Example:
			// {"appdata":{"a":"1","b":"2"}} gives a map of two entries; an empty object gives an
			// empty map.
			JSONObject data = json.getJSONObject("appdata");
			Map<String, String> appData = new HashMap<String, String>();
			for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
				String key = keys.next();
				appData.put(key, data.getString(key));
			}
			return new AppDataResponse(appData);
		}
	}

	public static final class RemoveAppDataResponse {
	}

	public static final class RemoveAppDataParser implements Parser<RemoveAppDataResponse> {
		private static final RemoveAppDataParser instance = new RemoveAppDataParser();

		public static RemoveAppDataParser getInstance() {
			return instance;
		}

		@Override
		public RemoveAppDataResponse parse(JSONObject json) throws JSONException {
			// Nothing is read back; removed keys are not echoed.
			return new RemoveAppDataResponse();
		}
	}

	public static final class AdImpressionResponse {
	}

	public static final class AdImpressionParser implements Parser<AdImpressionResponse> {
		private static final AdImpressionParser instance = new AdImpressionParser();

		public static AdImpressionParser getInstance() {
			return instance;
		}

		@Override
		public AdImpressionResponse parse(JSONObject json) throws JSONException {
			// Any JSON object counts as a recorded impression.
			return new AdImpressionResponse();
		}
	}

	public static final class AdClickResponse {
	}

	public static final class AdClickParser implements Parser<AdClickResponse> {
		private static final AdClickParser instance = new AdClickParser();

		public static AdClickParser getInstance() {
			return instance;
		}

		@Override
		public AdClickResponse parse(JSONObject json) throws JSONException {
			// Reads no key, exactly like AdImpressionParser.
			return new AdClickResponse();
		}
	}

	public static final class AdConversionResponse {
	}

	public static final class AdConversionParser implements Parser<AdConversionResponse> {
		private static final AdConversionParser instance = new AdConversionParser();

		public static AdConversionParser getInstance() {
			return instance;
		}

		@Override
		public AdConversionResponse parse(JSONObject json) throws JSONException {
			// Reads no key; the reply carries nothing the caller keeps.
			return new AdConversionResponse();
		}
	}

	public static final class NewAdResponse {
		/** What is new since the last fetch; null when the reply names nothing. */
		public final AdVersion adVersion;

		NewAdResponse(AdVersion adVersion) {
			this.adVersion = adVersion;
		}

		public static final class AdVersion {
			public final boolean newGameRankingAvailable;
			public final boolean newReservationAvailable;
			public final boolean newPerkAvailable;
			public final long lastFetchedAt;

			/**
			 * Every field is optional: optBoolean gives false and optLong gives 0 for a missing
			 * key, so an empty ad_version object means nothing new and a fetch time of 0. This
			 * constructor, unlike the others here, declares no JSONException.
			 */
			AdVersion(JSONObject json) {
				newGameRankingAvailable = json.optBoolean("new_game_ranking_available");
				newReservationAvailable = json.optBoolean("new_reservation_available");
				newPerkAvailable = json.optBoolean("new_perk_available");
				lastFetchedAt = json.optLong("last_fetched_at");
			}
		}
	}

	public static final class NewAdParser implements Parser<NewAdResponse> {
		private static final NewAdParser instance = new NewAdParser();

		public static NewAdParser getInstance() {
			return instance;
		}

		@Override
		public NewAdResponse parse(JSONObject json) throws JSONException {
			// optJSONObject gives null when ad_version is absent or not an object, which becomes a
			// null adVersion; callers must check it before reading any flag.
			JSONObject version = json.optJSONObject("ad_version");
			return new NewAdResponse(version == null ? null : new NewAdResponse.AdVersion(version));
		}
	}

	public static final class NotifyContactsResponse {
	}

	public static final class NotifyContactsParser implements Parser<NotifyContactsResponse> {
		private static final NotifyContactsParser instance = new NotifyContactsParser();

		public static NotifyContactsParser getInstance() {
			return instance;
		}

		@Override
		public NotifyContactsResponse parse(JSONObject json) throws JSONException {
			// Accepts any JSON object; nothing from the reply is kept.
			return new NotifyContactsResponse();
		}
	}

	public static final class BindStartResponse {
		public final String bindToken;

		BindStartResponse(String bindToken) {
			this.bindToken = bindToken;
		}
	}

	public static final class BindStartParser implements Parser<BindStartResponse> {
		private static final BindStartParser instance = new BindStartParser();

		public static BindStartParser getInstance() {
			return instance;
		}

		@Override
		public BindStartResponse parse(JSONObject json) throws JSONException {
			// bind_token is required, so a reply without one throws rather than giving a null
			// token.
			return new BindStartResponse(json.getString("bind_token"));
		}
	}

	public static final class SdkReportResponse {
		/** How many contacts, groups and notifications the asking user has. */
		public final int contacts;
		public final int groups;
		public final int notifications;

		SdkReportResponse(int contacts, int groups, int notifications) {
			this.contacts = contacts;
			this.groups = groups;
			this.notifications = notifications;
		}
	}

	public static final class SdkReportParser implements Parser<SdkReportResponse> {
		private static final SdkReportParser instance = new SdkReportParser();

		public static SdkReportParser getInstance() {
			return instance;
		}

		@Override
		public SdkReportResponse parse(JSONObject json) throws JSONException {
			// The three counts sit under "report" and each is required; getInt also takes a number
			// sent as a numeric string.
			JSONObject report = json.getJSONObject("report");
			return new SdkReportResponse(report.getInt("contacts"), report.getInt("groups"), report.getInt("notifications"));
		}
	}

	public static final class TermsResponse {
		public final String terms;

		TermsResponse(String terms) {
			this.terms = terms;
		}
	}

	public static final class TermsParser implements Parser<TermsResponse> {
		private static final TermsParser instance = new TermsParser();

		public static TermsParser getInstance() {
			return instance;
		}

		@Override
		public TermsResponse parse(JSONObject json) throws JSONException {
			// terms is required and kept as the raw string.
			return new TermsResponse(json.getString("terms"));
		}
	}

	public static final class NotificationsResponse {
		/** The messages of the user's notifications, as the server lists them. */
		public final List<String> notifications;

		NotificationsResponse(List<String> notifications) {
			this.notifications = notifications;
		}
	}

	public static final class NotificationsParser implements Parser<NotificationsResponse> {
		private static final NotificationsParser instance = new NotificationsParser();

		public static NotificationsParser getInstance() {
			return instance;
		}

		@Override
		public NotificationsResponse parse(JSONObject json) throws JSONException {
			// Keeps only each notification's "message" string. Every element must be an object
			// with a message, and any other keys it has are dropped.
			List<String> notifications = new ArrayList<String>();
			JSONArray array = json.getJSONArray("notifications");
			for (int i = 0; i < array.length(); i++)
				notifications.add(array.getJSONObject(i).getString("message"));
			return new NotificationsResponse(notifications);
		}
	}

	public static final class GroupsResponse {
		public final List<GroupDetailValue> groups;

		GroupsResponse(List<GroupDetailValue> groups) {
			this.groups = groups;
		}
	}

	public static final class GroupsParser implements Parser<GroupsResponse> {
		private static final GroupsParser instance = new GroupsParser();

		public static GroupsParser getInstance() {
			return instance;
		}

		@Override
		public GroupsResponse parse(JSONObject json) throws JSONException {
			// Same reading as GroupListResponseParser: a required "groups" array passed to
			// groupDetails.
			return new GroupsResponse(groupDetails(json.getJSONArray("groups")));
		}
	}

	public static final class CreateGroupResponse {
		public final GroupValue group;

		CreateGroupResponse(GroupValue group) {
			this.group = group;
		}
	}

	public static final class CreateGroupParser implements Parser<CreateGroupResponse> {
		private static final CreateGroupParser instance = new CreateGroupParser();

		public static CreateGroupParser getInstance() {
			return instance;
		}

		@Override
		public CreateGroupResponse parse(JSONObject json) throws JSONException {
			// Needs the "group" object; no detail or chats are read, unlike GroupCreateParser.
			return new CreateGroupResponse(new GroupValue(json.getJSONObject("group")));
		}
	}

	public static final class ChatStartResponse {
		public final GroupValue group;

		ChatStartResponse(GroupValue group) {
			this.group = group;
		}
	}

	public static final class ChatStartParser implements Parser<ChatStartResponse> {
		private static final ChatStartParser instance = new ChatStartParser();

		public static ChatStartParser getInstance() {
			return instance;
		}

		@Override
		public ChatStartResponse parse(JSONObject json) throws JSONException {
			// Reads only the "group" object, the same way CreateGroupParser does.
			return new ChatStartResponse(new GroupValue(json.getJSONObject("group")));
		}
	}

	public static final class JoinGroupResponse {
	}

	public static final class JoinGroupParser implements Parser<JoinGroupResponse> {
		private static final JoinGroupParser instance = new JoinGroupParser();

		public static JoinGroupParser getInstance() {
			return instance;
		}

		@Override
		public JoinGroupResponse parse(JSONObject json) throws JSONException {
			// Reads no key; joining returns nothing for the caller to keep.
			return new JoinGroupResponse();
		}
	}

	public static final class JoinGroupV2Response {
	}

	public static final class JoinGroupV2Parser implements Parser<JoinGroupV2Response> {
		private static final JoinGroupV2Parser instance = new JoinGroupV2Parser();

		public static JoinGroupV2Parser getInstance() {
			return instance;
		}

		@Override
		public JoinGroupV2Response parse(JSONObject json) throws JSONException {
			// Like JoinGroupParser, this accepts any JSON object.
			return new JoinGroupV2Response();
		}
	}

	public static final class GroupCreateResponse {
		public final GroupValue group;
		/** The same group as a detail, with the asking user's permissions. */
		public final GroupDetailValue detail;
		/** The group's chats, oldest first. */
		public final List<ChatValue> chats;

		GroupCreateResponse(GroupValue group, GroupDetailValue detail, List<ChatValue> chats) {
			this.group = group;
			this.detail = detail;
			this.chats = chats;
		}
	}

	public static final class GroupCreateParser implements Parser<GroupCreateResponse> {
		private static final GroupCreateParser instance = new GroupCreateParser();

		public static GroupCreateParser getInstance() {
			return instance;
		}

		@Override
		public GroupCreateResponse parse(JSONObject json) throws JSONException {
			// One "group" object is read twice, as a GroupValue and as a GroupDetailValue, and its
			// "chats" array goes through ChatValue.list. optJSONArray passes null to
			// ChatValue.list when chats is absent, where ChatRepliesParser would throw instead.
			JSONObject group = json.getJSONObject("group");
			return new GroupCreateResponse(new GroupValue(group), new GroupDetailValue(group), ChatValue.list(group.optJSONArray("chats")));
		}
	}

	public static final class GroupV2Response {
		public final GroupValue group;

		GroupV2Response(GroupValue group) {
			this.group = group;
		}
	}

	public static final class GroupV2Parser implements Parser<GroupV2Response> {
		private static final GroupV2Parser instance = new GroupV2Parser();

		public static GroupV2Parser getInstance() {
			return instance;
		}

		@Override
		public GroupV2Response parse(JSONObject json) throws JSONException {
			// Needs the "group" object and reads nothing else from the reply.
			return new GroupV2Response(new GroupValue(json.getJSONObject("group")));
		}
	}

	public static final class PostChatResponse {
		public final ChatValue chat;

		PostChatResponse(ChatValue chat) {
			this.chat = chat;
		}
	}

	public static final class PostChatParser implements Parser<PostChatResponse> {
		private static final PostChatParser instance = new PostChatParser();

		public static PostChatParser getInstance() {
			return instance;
		}

		@Override
		public PostChatResponse parse(JSONObject json) throws JSONException {
			// The posted chat comes back under "chat", and that key is required.
			return new PostChatResponse(new ChatValue(json.getJSONObject("chat")));
		}
	}

	/** A chat's replies, and the chat itself. */
	public static final class ChatRepliesResponse {
		public final ChatValue chat;
		public final List<ChatValue> chats;

		ChatRepliesResponse(ChatValue chat, List<ChatValue> chats) {
			this.chat = chat;
			this.chats = chats;
		}
	}

	public static final class ChatRepliesParser implements Parser<ChatRepliesResponse> {
		private static final ChatRepliesParser instance = new ChatRepliesParser();

		public static ChatRepliesParser getInstance() {
			return instance;
		}

		@Override
		public ChatRepliesResponse parse(JSONObject json) throws JSONException {
			// Both keys are required. Here chats is read with getJSONArray, so a reply missing it
			// throws rather than passing null to ChatValue.list.
			return new ChatRepliesResponse(new ChatValue(json.getJSONObject("chat")), ChatValue.list(json.getJSONArray("chats")));
		}
	}

	public static final class AddToGroupResponse {
		public final boolean success;

		AddToGroupResponse(boolean success) {
			this.success = success;
		}
	}

	public static final class AddToGroupParser implements Parser<AddToGroupResponse> {
		private static final AddToGroupParser instance = new AddToGroupParser();

		public static AddToGroupParser getInstance() {
			return instance;
		}

		@Override
		public AddToGroupResponse parse(JSONObject json) throws JSONException {
			// success is required, and a false value still gives a response.
			return new AddToGroupResponse(json.getBoolean("success"));
		}
	}

	public static final class AddMembersResponse {
	}

	public static final class AddMembersParser implements Parser<AddMembersResponse> {
		private static final AddMembersParser instance = new AddMembersParser();

		public static AddMembersParser getInstance() {
			return instance;
		}

		@Override
		public AddMembersResponse parse(JSONObject json) throws JSONException {
			// Reads no key; the members added are not echoed back.
			return new AddMembersResponse();
		}
	}

	public static final class RemoveChatResponse {
	}

	public static final class RemoveChatParser implements Parser<RemoveChatResponse> {
		private static final RemoveChatParser instance = new RemoveChatParser();

		public static RemoveChatParser getInstance() {
			return instance;
		}

		@Override
		public RemoveChatResponse parse(JSONObject json) throws JSONException {
			// Any JSON object is accepted as the result of the removal.
			return new RemoveChatResponse();
		}
	}

	public static final class PartGroupResponse {
	}

	public static final class PartGroupParser implements Parser<PartGroupResponse> {
		private static final PartGroupParser instance = new PartGroupParser();

		public static PartGroupParser getInstance() {
			return instance;
		}

		@Override
		public PartGroupResponse parse(JSONObject json) throws JSONException {
			// Nothing is read from the reply.
			return new PartGroupResponse();
		}
	}

	public static final class PartGroupsResponse {
	}

	public static final class PartGroupsParser implements Parser<PartGroupsResponse> {
		private static final PartGroupsParser instance = new PartGroupsParser();

		public static PartGroupsParser getInstance() {
			return instance;
		}

		@Override
		public PartGroupsResponse parse(JSONObject json) throws JSONException {
			// Same as PartGroupParser, for several groups at once.
			return new PartGroupsResponse();
		}
	}

	public static final class KickMemberResponse {
	}

	public static final class KickMemberParser implements Parser<KickMemberResponse> {
		private static final KickMemberParser instance = new KickMemberParser();

		public static KickMemberParser getInstance() {
			return instance;
		}

		@Override
		public KickMemberResponse parse(JSONObject json) throws JSONException {
			// Reads no key; the kicked member is not named in the response.
			return new KickMemberResponse();
		}
	}

	public static final class KickMembersResponse {
	}

	public static final class KickMembersParser implements Parser<KickMembersResponse> {
		private static final KickMembersParser instance = new KickMembersParser();

		public static KickMembersParser getInstance() {
			return instance;
		}

		@Override
		public KickMembersResponse parse(JSONObject json) throws JSONException {
			// Accepts any JSON object, as KickMemberParser does.
			return new KickMembersResponse();
		}
	}

	public static final class RemoveGroupResponse {
	}

	public static final class RemoveGroupParser implements Parser<RemoveGroupResponse> {
		private static final RemoveGroupParser instance = new RemoveGroupParser();

		public static RemoveGroupParser getInstance() {
			return instance;
		}

		@Override
		public RemoveGroupResponse parse(JSONObject json) throws JSONException {
			// Nothing is read back from the reply.
			return new RemoveGroupResponse();
		}
	}

	public static final class RemoveGroupsResponse {
	}

	public static final class RemoveGroupsParser implements Parser<RemoveGroupsResponse> {
		private static final RemoveGroupsParser instance = new RemoveGroupsParser();

		public static RemoveGroupsParser getInstance() {
			return instance;
		}

		@Override
		public RemoveGroupsResponse parse(JSONObject json) throws JSONException {
			// Same as RemoveGroupParser; the reply content is ignored.
			return new RemoveGroupsResponse();
		}
	}

	public static final class UpdateGroupResponse {
	}

	public static final class UpdateGroupParser implements Parser<UpdateGroupResponse> {
		private static final UpdateGroupParser instance = new UpdateGroupParser();

		public static UpdateGroupParser getInstance() {
			return instance;
		}

		@Override
		public UpdateGroupResponse parse(JSONObject json) throws JSONException {
			// The updated group is not read back; callers refetch it if they need it.
			return new UpdateGroupResponse();
		}
	}

	public static final class PostGroupResponse {
	}

	public static final class PostGroupParser implements Parser<PostGroupResponse> {
		private static final PostGroupParser instance = new PostGroupParser();

		public static PostGroupParser getInstance() {
			return instance;
		}

		@Override
		public PostGroupResponse parse(JSONObject json) throws JSONException {
			// Reads no key from the reply.
			return new PostGroupResponse();
		}
	}

	public static final class GroupIconResponse {
	}

	public static final class GroupIconParser implements Parser<GroupIconResponse> {
		private static final GroupIconParser instance = new GroupIconParser();

		public static GroupIconParser getInstance() {
			return instance;
		}

		@Override
		public GroupIconResponse parse(JSONObject json) throws JSONException {
			// Any JSON object is accepted; no icon URL is read back, unlike ProfileUpdateParser.
			return new GroupIconResponse();
		}
	}

	public static final class GroupWallpaperResponse {
	}

	public static final class GroupWallpaperParser implements Parser<GroupWallpaperResponse> {
		private static final GroupWallpaperParser instance = new GroupWallpaperParser();

		public static GroupWallpaperParser getInstance() {
			return instance;
		}

		@Override
		public GroupWallpaperResponse parse(JSONObject json) throws JSONException {
			// Reads nothing, so the new wallpaper's address is not returned.
			return new GroupWallpaperResponse();
		}
	}

	public static final class RemoveGroupWallpaperResponse {
	}

	public static final class RemoveGroupWallpaperParser implements Parser<RemoveGroupWallpaperResponse> {
		private static final RemoveGroupWallpaperParser instance = new RemoveGroupWallpaperParser();

		public static RemoveGroupWallpaperParser getInstance() {
			return instance;
		}

		@Override
		public RemoveGroupWallpaperResponse parse(JSONObject json) throws JSONException {
			// Accepts any JSON object without reading it.
			return new RemoveGroupWallpaperResponse();
		}
	}

	public static final class TransferGroupResponse {
	}

	public static final class TransferGroupParser implements Parser<TransferGroupResponse> {
		private static final TransferGroupParser instance = new TransferGroupParser();

		public static TransferGroupParser getInstance() {
			return instance;
		}

		@Override
		public TransferGroupResponse parse(JSONObject json) throws JSONException {
			// Reads no key; the new owner is not echoed.
			return new TransferGroupResponse();
		}
	}

	public static final class GroupListResponse {
		public final List<GroupDetailValue> groups;

		GroupListResponse(List<GroupDetailValue> groups) {
			this.groups = groups;
		}
	}

	public static final class GroupListResponseParser implements Parser<GroupListResponse> {
		private static final GroupListResponseParser instance = new GroupListResponseParser();

		public static GroupListResponseParser getInstance() {
			return instance;
		}

		@Override
		public GroupListResponse parse(JSONObject json) throws JSONException {
			// Same reading as GroupsParser; the two read the same reply shape into separate types.
			return new GroupListResponse(groupDetails(json.getJSONArray("groups")));
		}
	}

	public static final class AccessTokenResponse {
		public final String accessToken;

		AccessTokenResponse(String accessToken) {
			this.accessToken = accessToken;
		}
	}

	public static final class AccessTokenResponseParser implements Parser<AccessTokenResponse> {
		private static final AccessTokenResponseParser instance = new AccessTokenResponseParser();

		public static AccessTokenResponseParser getInstance() {
			return instance;
		}

		@Override
		public AccessTokenResponse parse(JSONObject json) throws JSONException {
			// access_token is required; a reply without it throws and no token is produced.
			return new AccessTokenResponse(json.getString("access_token"));
		}
	}

	public static final class NonceResponse {
		public final String nonce;

		NonceResponse(String nonce) {
			this.nonce = nonce;
		}
	}

	public static final class NonceResponseParser implements Parser<NonceResponse> {
		private static final NonceResponseParser instance = new NonceResponseParser();

		public static NonceResponseParser getInstance() {
			return instance;
		}

		@Override
		public NonceResponse parse(JSONObject json) throws JSONException {
			// nonce is required and kept as sent.
			return new NonceResponse(json.getString("nonce"));
		}
	}

	public static final class PingResponse {
	}

	public static final class PingResponseParser implements Parser<PingResponse> {
		private static final PingResponseParser instance = new PingResponseParser();

		public static PingResponseParser getInstance() {
			return instance;
		}

		@Override
		public PingResponse parse(JSONObject json) throws JSONException {
			// Any JSON object counts as a successful ping.
			return new PingResponse();
		}
	}

	public static final class RankingScoreResponse {
		/** The user's best score in the ranking, the one just sent or a better one. */
		public final long score;

		RankingScoreResponse(long score) {
			this.score = score;
		}
	}

	public static final class RankingScoreResponseParser implements Parser<RankingScoreResponse> {
		private static final RankingScoreResponseParser instance = new RankingScoreResponseParser();

		public static RankingScoreResponseParser getInstance() {
			return instance;
		}

		@Override
		public RankingScoreResponse parse(JSONObject json) throws JSONException {
			// score is required and read as a long, so scores beyond the int range keep their full
			// size.
			return new RankingScoreResponse(json.getLong("score"));
		}
	}
}
