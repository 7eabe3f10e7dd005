-- Stand-in XMPP server for the tv.tok SDK: Debian's prosody, started in the foreground by
-- stubs/start.sh (see README, "Stand-ins"). The XMPP domain is 127.0.0.1, the value of the
-- toktv_xmpp_server_host_* resources, which the SDK uses both as the TCP host and as the domain.
-- Plain c2s on 127.0.0.1:5222 with PLAIN and ANONYMOUS auth (mod_auth_toktv), rosters, presence,
-- MUC at conference.127.0.0.1, private XML storage (bookmarks), vCards, and the "Jeeves"
-- component jeeves.127.0.0.1 (mod_toktv_jeeves) answering the toktv:protocol:* IQs.
-- start.sh sets TOKTV_PROSODY_DATA (data dir under target/) and TOKTV_PROSODY_MODULES (this dir).

run_as_root = true
pidfile = ENV_TOKTV_PROSODY_DATA .. "/prosody.pid"
data_path = ENV_TOKTV_PROSODY_DATA
plugin_paths = { ENV_TOKTV_PROSODY_MODULES }
log = { info = ENV_TOKTV_PROSODY_DATA .. "/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
http_ports = { 5280 }
https_ports = { }
certificates = ENV_TOKTV_PROSODY_DATA
http_interfaces = { "127.0.0.1" }
modules_disabled = { "s2s", "s2s_auth_certs" }
modules_enabled = { "roster", "saslauth", "disco", "private", "vcard", "register", "ping" }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
c2s_stanza_size_limit = 4 * 1024 * 1024 -- vCards carry the profile pictures
authentication = "toktv"
storage = "internal"

VirtualHost "127.0.0.1"

Component "conference.127.0.0.1" "muc"
	restrict_room_creation = false
	muc_room_locking = false -- the SDK creates rooms without a configuration form (instant rooms)
	muc_room_default_public_jids = true -- members see who wrote, as the SDK reads senders from occupants
	muc_room_default_members_only = true -- invitees become members, who may list the room's members
	modules_enabled = { "toktv_muc" } -- members leave by dropping their own affiliation

Component "jeeves.127.0.0.1" "toktv_jeeves"
	modules_enabled = { "http" }
	http_host = "127.0.0.1"
	toktv_http_base = "http://127.0.0.1:8090"
	-- host: the gateway URL up to its port, which the SDK appends
	toktv_gateway = { host = "ws://127.0.0.1:", port = "8091", ice = "stun:127.0.0.1:3478" }
