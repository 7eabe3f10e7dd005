-- Stand-in for the tv.tok SDK's "Jeeves" service: the component <prefix>.<host> (jeeves.127.0.0.1,
-- see prosody.cfg.lua and README, "Stand-ins"). It answers every toktv:protocol:* IQ
-- (shared/notes/core.md §4) from what it holds: the accounts it creates in prosody's user store,
-- the tokens it issued, the settings, profiles and rooms it keeps (saved in its "toktv" store),
-- and the users' rosters and vCards in prosody's own storage. It also serves the vCard photos
-- over prosody's HTTP server (port 5280) as the avatar URLs of the extended roster.
local st = require "util.stanza";
local jid = require "util.jid";
local usermanager = require "core.usermanager";
local rostermanager = require "core.rostermanager";
local storagemanager = require "core.storagemanager";
local nodeprep = require "util.encodings".stringprep.nodeprep;
local base64 = require "util.encodings".base64;
local hashes = require "util.hashes";
local hex = require "util.hex";
local random = require "util.random";
local http = require "util.http";

local P = "toktv:protocol:";
local user_host = module:get_option_string("toktv_user_host", (module.host:match("^[^.]+%.(.+)$")));
local http_base = module:get_option_string("toktv_http_base", "http://127.0.0.1:8090");
local gateway = module:get_option("toktv_gateway", { host = "ws://127.0.0.1:", port = "8091", ice = "stun:127.0.0.1:3478" });
local action_expire = module:get_option_number("toktv_action_expire", 3600);
-- The group photos' background, a picture of the HTTP stand-in.
local groupphoto_background = module:get_option_string("toktv_groupphoto_background", http_base .. "/img/groupphoto.png");
module:depends("http");

local store = module:open_store("toktv");
local data = store:get("state") or {};
for _, k in ipairs { "accounts", "accesstokens", "facebook", "devices", "settings", "profiles",
		"clients", "actions", "tokens", "groupphotos", "rooms", "log" } do
	data[k] = data[k] or {};
end
local function save() store:set("state", data); end

local function log_entry(kind, node, attrs)
	table.insert(data.log, { kind = kind, user = node, attrs = attrs, time = os.time() });
	while #data.log > 1000 do table.remove(data.log, 1); end
	save();
end

local function new_id(bytes) return hex.encode(random.bytes(bytes or 8)); end
local function trim(s) return s and s:match("^%s*(.-)%s*$") or nil; end
local function empty(s) return s == nil or trim(s) == ""; end
local function bare(node) return node .. "@" .. user_host; end

local function vcard_of(node)
	return st.deserialize(storagemanager.open(user_host, "vcard"):get(node));
end

-- Each handler gets (stanza, query, node): node is the sender's account on the user host, or nil
-- for anonymous sessions and other senders. It returns the reply, or nothing for an empty result.
local handlers = {};

module:hook("iq/host", function (event)
	local stanza = event.stanza;
	if stanza.attr.type ~= "get" and stanza.attr.type ~= "set" then return; end
	local query = stanza.tags[1];
	local xmlns = query and query.attr.xmlns or "";
	local name = xmlns:sub(1, #P) == P and xmlns:sub(#P + 1) or "";
	local handler = handlers[name] or handlers[name:match("^log#advertising") or ""];
	local node, host = jid.split(stanza.attr.from);
	if host ~= user_host or not node or not usermanager.user_exists(node, user_host) then node = nil; end
	local reply;
	if not handler then
		reply = st.error_reply(stanza, "cancel", "service-unavailable");
	else
		reply = handler(stanza, query, node) or st.reply(stanza);
	end
	module:send(reply);
	return true;
end);

local function needs_account(handler)
	return function (stanza, query, node)
		if not node then return st.error_reply(stanza, "auth", "not-authorized"); end
		return handler(stanza, query, node);
	end
end

-- Accounts ---------------------------------------------------------------------------------------

local function credentials(stanza, ns, node)
	return st.reply(stanza):query(P .. ns)
		:tag("user", { jid = bare(node), password = usermanager.get_password(node, user_host) });
end

local nick_taken;

-- Each account gets a nickname no other user holds, in the vCard that the SDK reads its names from:
-- the first name it was registered with, else its user name.
local function create_account(node, record)
	usermanager.create_user(node, new_id(6), user_host);
	record.created = os.time();
	data.accounts[node] = record;
	save();
	local nick = trim(record.first or "");
	if nick == "" or nick_taken(nick, node) then nick = jid.unescape(node); end
	local vcard = st.stanza("vCard", { xmlns = "vcard-temp" }):tag("N");
	if not empty(record.last) then vcard:text_tag("FAMILY", trim(record.last)); end
	if not empty(record.first) then vcard:text_tag("GIVEN", trim(record.first)); end
	storagemanager.open(user_host, "vcard"):set(node, st.preserialize(vcard:up():text_tag("NICKNAME", nick)));
end

-- An account kept under a token (access token, Facebook token), created on its first use.
local function account_for_token(stanza, ns, index, token, kind, privacy)
	if empty(token) then return st.error_reply(stanza, "modify", "bad-request"); end
	local node = index[token];
	if not node or not usermanager.user_exists(node, user_host) then
		node = "u" .. new_id(5);
		index[token] = node;
		create_account(node, { kind = kind, privacy = privacy });
	end
	return credentials(stanza, ns, node);
end

handlers["registration#email"] = function (stanza, query)
	local user = query:get_child("user") or { attr = {} };
	local email = trim(user.attr.email or ""):lower();
	local node = email:find("@") and nodeprep(jid.escape(email));
	if not node then return st.error_reply(stanza, "modify", "bad-request"); end
	if usermanager.user_exists(node, user_host) then return st.error_reply(stanza, "cancel", "conflict"); end
	create_account(node, { kind = "email", email = email, first = user.attr.firstname, last = user.attr.lastname });
	return credentials(stanza, "registration#email", node);
end

handlers["registration#accesstoken"] = function (stanza, query)
	local user = query:get_child("user") or { attr = {} };
	return account_for_token(stanza, "registration#accesstoken", data.accesstokens, user.attr.accesstoken, "accesstoken");
end

handlers["facebook#registration"] = function (stanza, query)
	local user = query:get_child("user") or { attr = {} };
	return account_for_token(stanza, "facebook#registration", data.facebook, user.attr.facebookaccesstoken,
		"facebook", user.attr.privacy);
end

handlers["facebook#link"] = needs_account(function (stanza, query, node)
	local token = (query:get_child("user") or { attr = {} }).attr.facebookaccesstoken;
	if empty(token) then return st.error_reply(stanza, "modify", "bad-request"); end
	local linked = data.facebook[token];
	if linked and linked ~= node and usermanager.user_exists(linked, user_host) then
		return st.error_reply(stanza, "cancel", "conflict");
	end
	data.facebook[token] = node;
	save();
end);

-- No mail can go out from here: the request is kept on the account it names.
handlers["password#reset"] = function (stanza, query)
	local user = query:get_child("user") or { attr = {} };
	local node = jid.split(user.attr.jid or "");
	if not node or not usermanager.user_exists(node, user_host) then
		return st.error_reply(stanza, "cancel", "item-not-found");
	end
	local account = data.accounts[node] or {};
	account.reset = { lang = user.attr.lang, time = os.time() };
	data.accounts[node] = account;
	save();
end

handlers["device#token"] = needs_account(function (stanza, query, node)
	local devices = data.devices[node] or {};
	for child in query:childtags() do
		if not empty(child.attr.token) then
			-- Only a token this account added can be removed.
			if child.name ~= "add" and not devices[child.attr.token] then
				return st.error_reply(stanza, "cancel", "item-not-found");
			end
			devices[child.attr.token] = child.name == "add" and (child.attr.os or "android") or nil;
		end
	end
	data.devices[node] = devices;
	save();
end);

-- May come before a login: then it is only logged.
handlers["log#emailregistration"] = function (stanza, query, node)
	local privacy = (query:get_child("user") or { attr = {} }).attr.privacy;
	if node then
		data.accounts[node] = data.accounts[node] or {};
		data.accounts[node].privacy = privacy;
	end
	log_entry("emailregistration", node, { privacy = privacy });
end

-- Login message ----------------------------------------------------------------------------------

local function notifications_on(node)
	for _, active in pairs(data.settings[node] or {}) do
		if active then return true; end
	end
	return data.settings[node] == nil;
end

handlers["login#message"] = needs_account(function (stanza, query, node)
	local client = query:get_child("client") or st.stanza("client");
	local info = { attr = client.attr, capabilities = {}, vars = {} };
	for cap in (client:get_child("capabilities") or st.stanza("x")):childtags("capability") do
		table.insert(info.capabilities, cap.attr.name);
	end
	for var in (client:get_child("vars") or st.stanza("x")):childtags("var") do
		info.vars[var.attr.name or ""] = var:get_text();
	end
	data.clients[node] = info;
	save();
	local account = data.accounts[node] or {};
	local reply = st.reply(stanza):query(P .. "login#message");
	if account.reset then  -- told once, at the next login
		reply:tag("message", { text = base64.encode("A password reset was asked for this account.") }):up();
		account.reset = nil;
		save();
	end
	reply:tag("analytics"):tag("dimensions")
		:tag("dimension", { index = "1", value = account.kind or "xmpp" }):up()
		:tag("dimension", { index = "2", value = client.attr.lang or "en" }):up()
		:tag("dimension", { index = "3", value = client.attr.version or "" }):up():up():up();
	reply:tag("config")
		:tag("acr", { value = "off" }):up()
		:tag("usersearch", { serverURL = http_base .. "/usersearch" }):up()
		:tag("geolocation", { serverURL = http_base .. "/geolocation" }):up()
		:tag("notifications", { value = notifications_on(node) and "on" or "off" }):up()
		:tag("groupchat", { value = "on" }):up():up();
	reply:tag("audio", { codec = "speex", quality = "8", audioPerPacket = "4", threshold = "300" }):up();
	reply:tag("groupphoto", { backgroundUrl = groupphoto_background, preview = "true", previewSound = "false",
		previewVibrate = "false" }):up();
	return reply;
end);

-- Friends and profiles ---------------------------------------------------------------------------

local function names_of(node)
	local vcard = vcard_of(node);
	local n = vcard and vcard:get_child("N");
	local profile = data.profiles[node] or data.accounts[node] or {};
	return {
		first = n and n:get_child_text("GIVEN") or profile.first,
		last = n and n:get_child_text("FAMILY") or profile.last,
		nick = vcard and vcard:get_child_text("NICKNAME") or profile.nick,
	}, vcard and vcard:find("PHOTO/BINVAL#");
end

-- Client meaning: "from" is a request to me, "to" my request to them, "both" friends.
local function subscription(roster, contact)
	local item = roster[contact];
	local pending = roster[false] and roster[false].pending or {};
	local mine = item and (item.subscription == "to" or item.ask);
	if item and item.subscription == "both" then return "both"; end
	-- While my own request is out or granted, theirs is the answer to it.
	if (pending[contact] and not mine) or (item and item.subscription == "from") then return "from"; end
	if mine then return "to"; end
	return "none";
end

local function ext_item(reply, roster, contact)
	local node = jid.split(contact);
	local names, photo = names_of(node or "");
	reply:tag("item", { jid = contact, type = "user" })
		:tag("name", names):up();
	if photo and photo ~= "" then
		local hash = hashes.sha1(base64.decode((photo:gsub("%s", ""))), true);
		reply:tag("avatar", { url = module:http_url("avatar", "/avatar") .. "/" .. http.urlencode(node) .. "/" .. hash }):up();
	end
	reply:tag("subscription", { value = subscription(roster, contact) }):up();
	reply:tag("capabilities");
	for _, cap in ipairs((data.clients[node] or {}).capabilities or {}) do
		reply:tag("capability", { name = cap }):up();
	end
	reply:up():up();
end

-- A declined friend request: the SDK sends unsubscribed, then removes the requester's roster item,
-- as a server that keeps a pending request as an item holds one. Prosody keeps requests apart from
-- the items, so the removal of a contact that has no item is answered as done.
local function answer_removal(event)
	local stanza, roster = event.stanza, event.origin.roster;
	local item = stanza.attr.type == "set" and stanza.tags[1]:get_child("item");
	local contact = item and item.attr.subscription == "remove" and jid.prep(item.attr.jid or "");
	if contact and roster and not roster[contact] then
		event.origin.send(st.reply(stanza));
		return true;
	end
end
-- Prosody brings its hosts up in no fixed order. A hook on a user host that is not up yet would
-- land on the global events, which never see the host's IQs.
local function hook_removal() module:context(user_host):hook("iq/self/jabber:iq:roster:query", answer_removal, 1); end
if prosody.hosts[user_host] then hook_removal(); end
module:hook_global("host-activated", function (host)
	if host == user_host then hook_removal(); end
end);

handlers["extroster"] = needs_account(function (stanza, query, node)
	local roster = rostermanager.load_roster(node, user_host) or {};
	local reply = st.reply(stanza):query(P .. "extroster");
	local item = query:get_child("item");
	if item then
		local contact = jid.bare(item.attr.jid or "");
		local contact_node = jid.split(contact);
		if not contact_node or not usermanager.user_exists(contact_node, user_host) then
			return st.error_reply(stanza, "cancel", "item-not-found");
		end
		ext_item(reply, roster, contact);
		return reply;
	end
	local contacts = {};
	for contact in pairs(roster) do
		if contact then contacts[contact] = true; end
	end
	for contact in pairs(roster[false] and roster[false].pending or {}) do contacts[contact] = true; end
	for contact in pairs(contacts) do
		if jid.host(contact) == user_host and jid.split(contact) then ext_item(reply, roster, contact); end
	end
	return reply;
end);

module:provides("http", {
	default_path = "/avatar";
	route = {
		["GET /*"] = function (event, path)
			local node = http.urldecode(path:match("^([^/]+)") or "");
			local vcard = node and vcard_of(node);
			local photo = vcard and vcard:find("PHOTO/BINVAL#");
			if not photo then return 404; end
			event.response.headers.content_type = vcard:find("PHOTO/TYPE#") or "image/jpeg";
			return base64.decode((photo:gsub("%s", "")));
		end;
	};
});

function nick_taken(nick, node)
	for other in usermanager.users(user_host) do
		if other ~= node and (names_of(other).nick or ""):lower() == nick:lower() then return true; end
	end
end

-- Validates the names; valid ones are kept as the profile (the vCard, when set, comes first).
handlers["extroster#profile"] = needs_account(function (stanza, query, node)
	local name = query:get_child("name") or { attr = {} };
	local first, last, nick = trim(name.attr.first), trim(name.attr.last), trim(name.attr.nick);
	local errors = {};
	local function flag(kind, field, value)
		errors[kind] = errors[kind] or {};
		errors[kind][field] = value;
	end
	-- A name to show is needed: a first name or a nickname; and a nickname, which rooms know the user by.
	if empty(first) and empty(nick) then
		flag("required", "first", "");
	end
	if empty(nick) then flag("required", "nick", ""); end
	for field, value in pairs { first = first, last = last, nick = nick } do
		if #value > 64 or value:find("[<>/\\]") then flag("not-acceptable", field, value); end
	end
	if not empty(nick) and nick_taken(nick, node) then flag("conflict", "nick", nick); end
	if next(errors) then
		local reply = st.error_reply(stanza, "modify", "not-acceptable");
		for _, kind in ipairs { "conflict", "forbidden", "not-acceptable", "required" } do
			if errors[kind] then
				reply:tag(kind, { xmlns = P .. "extroster#profile" }):tag("name", errors[kind]):up():up();
			end
		end
		return reply;
	end
	data.profiles[node] = { first = first, last = last, nick = nick };
	save();
end);

-- The user's name for search#hash: the unescaped node, which the SDK turns back into the jid.
handlers["search#hash"] = needs_account(function (stanza, query)
	local hash = trim((query:get_child("user") or { attr = {} }).attr.hash or ""):lower();
	for node in usermanager.users(user_host) do
		local username = jid.unescape(node);
		if hash ~= "" and (hash == username or hash == hashes.sha1(username, true)
				or hash == hashes.md5(username, true) or hash == hashes.sha256(username, true)) then
			return st.reply(stanza):query(P .. "search#hash"):tag("user", { email = username });
		end
	end
	return st.error_reply(stanza, "cancel", "item-not-found");
end);

-- Invite by email: no mail goes out from here, the invite is logged.
handlers["search#user"] = needs_account(function (stanza, query, node)
	local email = trim((query:get_child("user") or { attr = {} }).attr.email or ""):lower();
	if not email:find("@") then return st.error_reply(stanza, "modify", "bad-request"); end
	log_entry("invite", node, { email = email });
end);

handlers["log#friends"] = needs_account(function (stanza, query, node)
	for child in query:childtags() do log_entry("friends." .. child.name, node, child.attr); end
end);

handlers["log#advertising"] = needs_account(function (stanza, query, node)
	local event = query.attr.xmlns:match("#advertising#(.+)$") or "";
	for ad in query:childtags("ad") do log_entry("advertising." .. event, node, ad.attr); end
end);

handlers["log#actions"] = needs_account(function (stanza, query, node)
	local action = query:get_child("action") or { attr = {} };
	local kind = action.attr.type or "";
	local now = os.time();
	local actions = data.actions[node] or {};
	local last = actions[kind];
	if not last or now - last.time >= action_expire then
		last = { time = now, count = 0 };
	end
	last.count = last.count + 1;
	last.client = action.attr.clientId;
	actions[kind] = last;
	data.actions[node] = actions;
	save();
	return st.reply(stanza):query(P .. "log#actions")
		:tag("action", { type = kind, expire = tostring(action_expire - (now - last.time)) });
end);

-- Settings, tokens, sounds -----------------------------------------------------------------------

local setting_ids = { { "chat", "Chat messages" }, { "friends", "Friend requests" },
	{ "calls", "Video calls" }, { "groupphoto", "Group photos" } };

handlers["notifications#settings"] = needs_account(function (stanza, query, node)
	local settings = data.settings[node] or {};
	if stanza.attr.type == "set" then
		for entry in query:childtags("entry") do
			if entry.attr.id then settings[entry.attr.id] = entry.attr.active == "true"; end
		end
		data.settings[node] = settings;
		save();
	end
	local reply = st.reply(stanza):query(P .. "notifications#settings");
	for _, s in ipairs(setting_ids) do
		reply:tag("entry", { id = s[1], description = s[2], active = settings[s[1]] == false and "false" or "true" }):up();
	end
	return reply;
end);

handlers["attachments#token"] = needs_account(function (stanza, query, node)
	local token = new_id(12);
	data.tokens[token] = { user = node, time = os.time() };
	save();
	return st.reply(stanza):query(P .. "attachments#token")
		:text_tag("token", token, { serverURL = http_base .. "/upload" });  -- the HTTP stand-in's upload
end);

-- Four sounds at least: the carousel's five places show one sound twice only among its two rear places.
local sounds = module:get_option("toktv_sounds", { { "Goal", "Stadium", "goal" }, { "Whistle", "Referee", "whistle" },
	{ "Chant", "Fans", "chant" }, { "Horn", "Fans", "horn" } });

handlers["soundcarousel"] = needs_account(function (stanza)
	local reply = st.reply(stanza):query(P .. "soundcarousel");
	for _, s in ipairs(sounds) do
		reply:tag("sound", { name = s[1], author = s[2], soundURL = http_base .. "/sounds/" .. s[3] .. ".wav",
			iconURL = http_base .. "/sounds/" .. s[3] .. ".png" }):up();
	end
	return reply;
end);

-- Group photo: an id per request, with share texts made from the score that came with it.
handlers["groupphoto"] = needs_account(function (stanza, query, node)
	local request = query:get_child("groupphoto") or st.stanza("groupphoto");
	local teams = {};
	for team in (request:get_child("score") or st.stanza("score")):childtags("team") do
		local line = team:get_child("linescore");
		teams[(tonumber(team.attr.seq) or #teams) + 1] = (team.attr.name or "") .. (line and (" " .. (line.attr.goals or "")) or "");
	end
	local id = new_id(8);
	data.groupphotos[id] = { user = node, channel = request.attr.channel, time = os.time() };
	save();
	local match = (teams[1] and teams[1] ~= "") and (teams[1] .. " - " .. (teams[2] or "")) or nil;
	local text = match and ("Our group photo at " .. match) or "Our group photo";
	return st.reply(stanza):query(P .. "groupphoto")
		:tag("groupphoto", { id = id, serverURL = http_base .. "/groupphoto" }):tag("sharetexts")
		:text_tag("sharetext", text)
		:text_tag("sharetext", text .. " #groupphoto", { alt = "twitter" });
end);

-- Rooms (calls) ----------------------------------------------------------------------------------
-- A room: channel, node, game, owner (bare jid), members[bare] = "owner" | "invited" | "claimed",
-- inviters[bare] = who invited them, janus[bare] = each member's gateway token.

local NS_ROOM = P .. "room#tokens";

local function room_xml(room, who, extra)
	local el = st.stanza("room", { node = room.node, channel = room.channel, server = gateway.host,
		port = tostring(gateway.port), role = room.owner == who and "owner" or "guest",
		claimed = room.members[who] == "claimed" and "true" or "false" });
	for member, state in pairs(room.members) do
		if state ~= "owner" and (room.owner == who or member == who) then
			el:tag("token", { from = room.inviters[member], to = member }):up();
		end
	end
	if extra then el:add_child(extra); end
	room.janus[who] = room.janus[who] or (room.channel .. "-" .. new_id(6) .. "-" .. http.urlencode(who));  -- the gateway tells the room and member by it
	el:tag("janus", { token = room.janus[who], mode = room.mode }):text_tag("iceserver", gateway.ice);
	return el;
end

local function push(room, to, extra)
	module:send(st.message({ from = module.host, to = to, id = new_id(4) })
		:tag("event", { xmlns = NS_ROOM }):add_child(room_xml(room, to, extra)));
end

-- The room named by any of the element's attributes (the SDK passes them in varying order) that
-- the user is in.
local function find_room(el, who)
	for _, attr in ipairs { "channel", "node", "server" } do
		local key = el.attr[attr];
		for _, room in pairs(data.rooms) do
			if key and (room.channel == key or room.node == key) and room.members[who] then return room; end
		end
	end
end

local function room_reply(stanza, room, who)
	return st.reply(stanza):query(NS_ROOM):add_child(room_xml(room, who));
end

-- Invites go to the inviter's room of that node, or to a new room.
local function invite(stanza, el, me)
	local room = el.attr.node and find_room(el, me);
	if room and room.members[me] == "invited" then room = nil; end
	if not room then
		local channel = new_id(8);
		room = { channel = channel, node = el.attr.node or channel, game = el.attr.game, owner = me,
			mode = "sfu", members = { [me] = "owner" }, inviters = {}, janus = {} };
		data.rooms[channel] = room;
	end
	local invited = {};
	for token in el:childtags("token") do
		local to = jid.bare(token.attr.to or "");
		if jid.host(to) == user_host and to ~= me and not room.members[to] then
			room.members[to], room.inviters[to] = "invited", me;
			table.insert(invited, to);
		end
	end
	save();
	for _, to in ipairs(invited) do push(room, to); end
	return room_reply(stanza, room, me);
end

handlers["room#tokens"] = needs_account(function (stanza, query, node)
	local me = bare(node);
	if stanza.attr.type == "get" then
		local reply = st.reply(stanza):query(NS_ROOM);
		for _, room in pairs(data.rooms) do
			if room.members[me] then reply:add_child(room_xml(room, me)); end
		end
		return reply;
	end
	local el = query:get_child("room");
	if not el then return st.error_reply(stanza, "modify", "bad-request"); end
	if el:get_child("token") or not (el:get_child("claim") or el:get_child("retract") or el:get_child("return")) then
		return invite(stanza, el, me);
	end
	local room = find_room(el, me);
	if not room then return st.error_reply(stanza, "cancel", "item-not-found"); end
	local others = {};
	for member in pairs(room.members) do if member ~= me then table.insert(others, member); end end
	if el:get_child("claim") then
		if room.members[me] == "invited" then room.members[me] = "claimed"; end
		for _, other in ipairs(others) do push(room, other, st.stanza("claim", { from = me })); end
	elseif el:get_child("retract") then
		local to = jid.bare(el:get_child("retract").attr.to or "");
		if not room.members[to] or (room.owner ~= me and room.inviters[to] ~= me) then return st.error_reply(stanza, "cancel", "item-not-found"); end
		push(room, to, st.stanza("retract", { from = me }));
		room.members[to], room.inviters[to], room.janus[to] = nil, nil, nil;
	else
		room.members[me], room.inviters[me], room.janus[me] = nil, nil, nil;
		for _, other in ipairs(others) do push(room, other, st.stanza("return", { from = me })); end
		-- The room ends when nobody but invitees is left in it.
		local left = false;
		for _, state in pairs(room.members) do left = left or state ~= "invited"; end
		if not left then data.rooms[room.channel] = nil; end
		save();
		return;
	end
	save();
	return room_reply(stanza, room, me);
end);

-- A sound played in a room goes to everyone else in it.
handlers["room#play"] = needs_account(function (stanza, query, node)
	local el = query:get_child("room") or { attr = {} };
	local room = el.attr and find_room(el, bare(node));
	local sound = el.get_child and el:get_child("sound");
	if not room or not sound then
		return st.error_reply(stanza, "cancel", "item-not-found");
	end
	for member, state in pairs(room.members) do
		if member ~= bare(node) and state ~= "invited" then
			module:send(st.message({ from = module.host, to = member, id = new_id(4) })
				:tag("sound", { xmlns = P .. "room#play", url = sound.attr.url }));
		end
	end
end);
