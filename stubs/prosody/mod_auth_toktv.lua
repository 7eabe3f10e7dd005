-- Auth provider of the prosody stand-in (see prosody.cfg.lua): plain-text accounts in the
-- "accounts" store, logged in with SASL PLAIN, plus SASL ANONYMOUS, which the SDK uses for the
-- registration and password-reset requests it sends before a login.
local new_sasl = require "util.sasl".new;
local saslprep = require "util.encodings".stringprep.saslprep;

local accounts = module:open_store("accounts");
local provider = {};

function provider.get_password(username)
	return (accounts:get(username) or {}).password;
end

function provider.test_password(username, password)
	local stored = provider.get_password(username);
	return stored ~= nil and saslprep(password) == stored or nil, "Invalid username or password";
end

function provider.set_password(username, password)
	local account = accounts:get(username);
	if not account then return nil, "Account not available"; end
	account.password = saslprep(password);
	return accounts:set(username, account);
end

function provider.user_exists(username)
	return accounts:get(username) ~= nil;
end

function provider.users()
	return accounts:users();
end

function provider.create_user(username, password)
	return accounts:set(username, { password = saslprep(password) });
end

function provider.delete_user(username)
	return accounts:set(username, nil);
end

function provider.get_sasl_handler()
	return new_sasl(module.host, {
		plain = function(_, username)
			local password = provider.get_password(username);
			return password or "", password ~= nil;
		end;
		anonymous = function() return true; end;
	});
end

module:provides("auth", provider);
