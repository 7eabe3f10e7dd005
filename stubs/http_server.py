#!/usr/bin/env python3
"""Stand-in for the SDK's HTTP services, on 127.0.0.1:8090 (Python 3 standard library only).

It keeps what is posted, in memory, and serves it back as JSON:
  POST /ga   analytics hits (form posts)          GET /ga  -> [ {field: value}, ... ]
  POST /pw   tracking hits (form posts)           GET /pw
  POST /cr   crash reports (JSON)                 GET /cr
  POST /upload  attachment upload (multipart)     -> {"url": "http://127.0.0.1:8090/files/<n>"}
  GET  /files/<n>  the uploaded file               GET /upload -> the posted fields and file names
  POST /groupphoto  group photo upload (multipart) -> {"groupPhotoURL": ".../files/<n>", "messageURL": ".../groupphoto/<n>"}
  GET  /groupphoto/<n>  a page showing the group photo
  POST /geolocation location reports (form posts)  GET /geolocation
  POST /ads  an ad (JSON with its "id": {type:"video", adVideoURL, ...} or {adImgURL, ...})
  GET  /ads?id=<id>  that ad, as the overlay's ad loader reads it (404 when none was posted)
The app's REST user service (JSON bodies; answers {"success", "message", "data"}):
  POST /users/v1/sendcode {phoneNumber, stage: register|reset}  sends a code: it is printed on the
       output, as a text message would reach the phone, and kept (GET /users/v1/sent lists them)
  POST /users/v1/validatecode {phoneNumber, checkCode}
  POST /users/v1/register {phoneNumber, password (MD5 hex), checkCode}
  PUT  /users/v1/user?mobileNum= {password, checkCode}            a new password
  POST /users/v1/login {phoneNumber, password}                     -> data {"token"}
  POST /users/v1/login-wx {openid, unionId, accessToken, nickName, ...} -> data {"token"}
  GET  /web/<name>.html  the app's web pages (privacy, sponsors, yili)
  GET  /sounds/<name>  the sound carousel's sounds and icons, the files of stubs/sounds/
  GET  /img/<name>  a placeholder picture (PNG, whatever the name's ending): a solid circle for a .png
       (logos), a solid rectangle else; its colour follows the name
  GET  /video/<name>  a placeholder clip (MP4, whatever the name): stubs/video.mp4, two seconds of grey
WeChat's sign-in service (a plain stand-in; the app's wechat_api_base_url points here):
  GET  /sns/oauth2/access_token?appid&secret&code  -> {access_token, refresh_token, openid}; one openid per code
  GET  /sns/userinfo?access_token&openid           -> {openid, unionid, nickname, headimgurl}
Every POST answers 200; a HEAD answers as the GET, without the body. Other services add a route
with @route("METHOD", "/path") below; a handler gets the request and returns (status, content type, body bytes).
"""
import email.parser
import email.policy
import hashlib
import json
import os
import random
import secrets
import struct
import sys
import threading
import urllib.parse
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = 8090
BASE = "http://127.0.0.1:%d" % PORT

store = {}      # name -> list of posted records
files = []      # uploaded files: (content type, bytes)
lock = threading.Lock()
routes = {}     # (method, path) -> handler; a path ending in "/" matches everything below it


def route(method, path):
    def add(handler):
        routes[(method, path)] = handler
        return handler
    return add


def keep(name, record):
    with lock:
        store.setdefault(name, []).append(record)


def as_json(value, status=200):
    return status, "application/json", json.dumps(value).encode("utf-8")


def form_fields(req):
    fields = urllib.parse.parse_qs(req.body.decode("utf-8"), keep_blank_values=True)
    return {k: v[0] if len(v) == 1 else v for k, v in fields.items()}


def multipart(req):
    """(fields, [(field name, file name, content type, bytes)]) of a multipart/form-data body."""
    head = ("Content-Type: %s\r\n\r\n" % req.headers["Content-Type"]).encode("latin-1")
    message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + req.body)
    fields, parts = {}, []
    for part in message.iter_parts():
        name = part.get_param("name", header="content-disposition")
        data = part.get_payload(decode=True) or b""
        if part.get_filename() is None:
            fields[name] = data.decode("utf-8")
        else:
            parts.append((name, part.get_filename(), part.get_content_type(), data))
    return fields, parts


def stored(name):
    def serve(req):
        with lock:
            return as_json(list(store.get(name, [])))
    return serve


for _name in ("ga", "pw"):
    route("POST", "/" + _name)(lambda req, n=_name: (keep(n, form_fields(req)), as_json({}))[1])
    route("GET", "/" + _name)(stored(_name))


@route("POST", "/cr")
def crash_report(req):
    try:
        keep("cr", json.loads(req.body.decode("utf-8")))
    except ValueError:
        return as_json({"error": "not JSON"}, 400)
    return as_json({})


route("GET", "/cr")(stored("cr"))


@route("POST", "/upload")
def upload(req):
    fields, parts = multipart(req)
    if not parts:
        return as_json({"error": "no file"}, 400)
    name, filename, ctype, data = parts[0]
    with lock:
        files.append((ctype, data))
        url = "%s/files/%d" % (BASE, len(files) - 1)
    keep("upload", {"fields": fields, "file": filename, "size": len(data), "url": url})
    return as_json({"url": url})


route("GET", "/upload")(stored("upload"))


@route("POST", "/groupphoto")
def group_photo(req):
    """Group photo upload (fields id, user, version, upload and the picture)."""
    status, ctype, body = upload(req)
    if status == 200:
        url = json.loads(body)["url"]
        body = json.dumps({"groupPhotoURL": url, "messageURL": url.replace("/files/", "/groupphoto/")}).encode("utf-8")
    return status, ctype, body


@route("GET", "/groupphoto/")
def group_photo_page(req):
    """The page a group photo's message links to: the photo."""
    src = "/files/" + req.path.rsplit("/", 1)[1]
    return 200, "text/html; charset=utf-8", ('<html><body><img src="%s" width="100%%"></body></html>' % src).encode("utf-8")


route("POST", "/geolocation")(lambda req: (keep("geolocation", form_fields(req)), as_json({}))[1])
route("GET", "/geolocation")(stored("geolocation"))


@route("GET", "/files/")
def uploaded_file(req):
    try:
        with lock:
            ctype, data = files[int(req.path.rsplit("/", 1)[1])]
    except (ValueError, IndexError):
        return 404, "text/plain", b"not found"
    return 200, ctype, data


users = {}      # phone number -> password (MD5 hex); "wx:<openid>" -> the WeChat profile
codes = {}      # phone number -> (stage, the last code sent)
tokens = {}     # token -> phone number or "wx:<openid>"


def answer(success, message="", data=None):
    return as_json({"success": success, "message": message, "data": data})


def json_body(req):
    try:
        return json.loads(req.body.decode("utf-8"))
    except ValueError:
        return {}


def take_code(phone, code, stage):
    """True when code is the last one sent to phone for stage; it is then used up."""
    with lock:
        if codes.get(phone) != (stage, code):
            return False
        del codes[phone]
        return True


def issue_token(user):
    """The user's token, the same at each sign-in: the SDK's backend tells the user by it."""
    with lock:
        token = next((t for t, u in tokens.items() if u == user), None) or secrets.token_hex(16)
        tokens[token] = user
    return answer(True, data={"token": token})


@route("POST", "/users/v1/sendcode")
def send_code(req):
    body = json_body(req)
    phone, stage = body.get("phoneNumber", ""), body.get("stage")
    if len(phone) != 11 or not phone.isdigit():
        return answer(False, "invalid phone number")
    if stage == "register" and phone in users:
        return answer(False, "this phone number is already registered")
    if stage == "reset" and phone not in users:
        return answer(False, "no user with this phone number")
    if stage not in ("register", "reset"):
        return answer(False, "unknown stage")
    code = "%06d" % random.randrange(1000000)
    with lock:
        codes[phone] = (stage, code)
    keep("sent", {"phoneNumber": phone, "stage": stage, "code": code})
    print("text message to %s: your code is %s" % (phone, code), flush=True)
    return answer(True)


route("GET", "/users/v1/sent")(stored("sent"))


@route("POST", "/users/v1/validatecode")
def validate_code(req):
    body = json_body(req)
    with lock:
        sent = codes.get(body.get("phoneNumber"))
    if sent is None or sent[1] != body.get("checkCode"):
        return answer(False, "wrong code")
    return answer(True)


@route("POST", "/users/v1/register")
def register(req):
    body = json_body(req)
    phone, password = body.get("phoneNumber", ""), body.get("password", "")
    if phone in users:
        return answer(False, "this phone number is already registered")
    if not take_code(phone, body.get("checkCode"), "register"):
        return answer(False, "wrong code")
    with lock:
        users[phone] = password
    return answer(True)


@route("PUT", "/users/v1/user")
def update_user(req):
    body = json_body(req)
    phone = req.query.get("mobileNum", [""])[0]
    if phone not in users:
        return answer(False, "no user with this phone number")
    if not take_code(phone, body.get("checkCode"), "reset"):
        return answer(False, "wrong code")
    with lock:
        users[phone] = body.get("password", "")
    return answer(True)


@route("POST", "/users/v1/login")
def login(req):
    body = json_body(req)
    phone = body.get("phoneNumber", "")
    with lock:
        known = phone in users and users[phone] == body.get("password")
    if not known:
        return answer(False, "wrong phone number or password")
    return issue_token(phone)


@route("POST", "/users/v1/login-wx")
def login_wechat(req):
    body = json_body(req)
    if not body.get("openid") or not body.get("accessToken"):
        return answer(False, "no WeChat account")
    user = "wx:" + body["openid"]
    with lock:
        users[user] = {"unionId": body.get("unionId"), "nickName": body.get("nickName"),
                       "headimgurl": body.get("headimgurl")}
    return issue_token(user)


ads = {}        # id -> the posted ad


@route("POST", "/ads")
def post_ad(req):
    ad = json.loads(req.body.decode("utf-8"))
    with lock:
        ads[ad["id"]] = ad
    return as_json({})


@route("GET", "/ads")
def get_ad(req):
    with lock:
        ad = ads.get(req.query.get("id", [""])[0])
    return as_json(ad) if ad is not None else (404, "text/plain", b"no such ad")


pages = {"privacy": "Privacy policy", "sponsors": "Sponsors", "yili": "Yili"}


@route("GET", "/web/")
def web_page(req):
    name = req.path[len("/web/"):]
    title = pages.get(name[:-len(".html")] if name.endswith(".html") else None)
    if title is None:
        return 404, "text/plain", b"not found"
    page = "<html><head><title>%s</title></head><body><h1>%s</h1></body></html>" % (title, title)
    return 200, "text/html; charset=utf-8", page.encode("utf-8")


def png(width, height, rgb, circle):
    """A PNG of one solid shape in rgb: a circle on a clear ground, or the whole rectangle."""
    r = min(width, height) / 2
    rows = b"".join(b"\0" + b"".join(bytes(rgb) + b"\xff" if not circle or (x + .5 - width / 2) ** 2 + (y + .5 - height / 2) ** 2 <= r * r
                                       else b"\0\0\0\0" for x in range(width)) for y in range(height))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


@route("GET", "/img/")
def image(req):
    name = req.path[len("/img/"):]
    rgb = [64 + b // 2 for b in hashlib.md5(name.encode("utf-8")).digest()[:3]]   # mid tones: white and dark text stay readable
    logo = name.endswith(".png")
    return 200, "image/png", png(64, 64, rgb, True) if logo else png(160, 90, rgb, False)


@route("GET", "/video/")
def video(req):
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "video.mp4"), "rb") as f:
        return 200, "video/mp4", f.read()


wechat_tokens = {}   # access token -> openid


@route("GET", "/sns/oauth2/access_token")
def wechat_access_token(req):
    code = req.query.get("code", [""])[0]
    if not code or not req.query.get("appid"):
        return as_json({"errcode": 40029, "errmsg": "invalid code"})
    openid = "o" + hashlib.md5(code.encode("utf-8")).hexdigest()[:16]
    token = secrets.token_hex(16)
    with lock:
        wechat_tokens[token] = openid
    return as_json({"access_token": token, "expires_in": 7200, "refresh_token": secrets.token_hex(16),
                    "openid": openid, "scope": "snsapi_userinfo"})


@route("GET", "/sns/userinfo")
def wechat_user_info(req):
    with lock:
        openid = wechat_tokens.get(req.query.get("access_token", [""])[0])
    if openid is None or openid != req.query.get("openid", [""])[0]:
        return as_json({"errcode": 40014, "errmsg": "invalid access_token"})
    return as_json({"openid": openid, "unionid": "u" + openid[1:], "nickname": "WeChat " + openid[-4:],
                    "headimgurl": BASE + "/img/" + openid + ".png"})


@route("GET", "/sounds/")
def sound_file(req):
    """The sound carousel's files, which the XMPP stand-in's catalogue names."""
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "sounds", os.path.basename(req.path))
    if not os.path.isfile(path):
        return 404, "text/plain", b"not found"
    with open(path, "rb") as f:
        return 200, "image/png" if path.endswith(".png") else "audio/wav", f.read()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_any(self, method):
        url = urllib.parse.urlsplit(self.path)
        self.path, self.query = url.path, urllib.parse.parse_qs(url.query)
        length = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(length) if length else b""
        handler = routes.get((method, self.path))
        if handler is None:
            for (m, p), h in routes.items():
                if m == method and p.endswith("/") and self.path.startswith(p):
                    handler = h
        status, ctype, body = handler(self) if handler else (404, "text/plain", b"no such route")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_GET(self):
        self.handle_any("GET")

    def do_HEAD(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")

    def log_message(self, fmt, *args):
        sys.stderr.write("http_server: " + fmt % args + "\n")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
