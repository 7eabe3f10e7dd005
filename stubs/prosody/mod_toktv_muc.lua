-- Stand-in for the tv.tok SDK's XMPP server, on its MUC component conference.127.0.0.1 (see
-- prosody.cfg.lua and README, "Stand-ins"): a user who leaves a group chat drops their own
-- affiliation (muc#admin item with their bare JID and affiliation "none"), which prosody grants
-- only to admins and never to the last owner.
local st = require "util.stanza";
local jid = require "util.jid";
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
