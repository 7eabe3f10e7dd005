-- Stand-in for the tv.tok SDK's XMPP server, on its MUC component conference.127.0.0.1 (see
-- prosody.cfg.lua and README, "Stand-ins"): a user who leaves a group chat drops their own
-- affiliation (muc#admin item with their bare JID and affiliation "none"), which prosody grants
-- only to admins and never to the last owner; room history as the SDK reads it (below).
local st = require "util.stanza";
local jid = require "util.jid";
local datetime = require "util.datetime";
local muc = module:depends("muc");

module:hook("iq-set/bare/http://jabber.org/protocol/muc#admin:query", function(event)
	local stanza = event.stanza;
	local item = stanza.tags[1].tags[1];
	local room = muc.get_room_from_jid(jid.bare(stanza.attr.to));
	if room and item and item.attr.affiliation == "none" and item.attr.jid
			and jid.bare(item.attr.jid) == jid.bare(stanza.attr.from) then
		room:set_affiliation(true, jid.bare(item.attr.jid), "none");
		event.origin.send(st.reply(stanza));
		return true;
	end
end, 10);

-- Room history keeps the SDK's attachment messages, which have no body, and carries the legacy
-- delay element that the SDK reads (jabber:x:delay) beside prosody's own.
module:hook("muc-message-is-historic", function(event)
	if event.stanza:get_child("attachment", "toktv:protocol:attachments") then return true; end
end);

module:hook("muc-add-history", function(event)
	event.stanza = st.clone(event.stanza):tag("x", { xmlns = "jabber:x:delay", from = event.room.jid,
		stamp = datetime.legacy() }):up();
end, 0);
