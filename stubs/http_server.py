#!/usr/bin/env python3
"""Stand-in for the SDK's HTTP services, on 127.0.0.1:8090 (Python 3 standard library only).

It keeps what is posted, in memory, and serves it back as JSON:
  POST /ga   analytics hits (form posts)          GET /ga  -> [ {field: value}, ... ]
  POST /pw   tracking hits (form posts)           GET /pw
  POST /cr   crash reports (JSON)                 GET /cr
  POST /upload  attachment upload (multipart)     -> {"url": "http://127.0.0.1:8090/files/<n>"}
  GET  /files/<n>  the uploaded file               GET /upload -> the posted fields and file names
Every POST answers 200. Other services add a route with @route("METHOD", "/path") below; a
handler gets the request and returns (status, content type, body bytes).
"""
import email.parser
import email.policy
import json
import sys
import threading
import urllib.parse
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


@route("GET", "/files/")
def uploaded_file(req):
    try:
        with lock:
            ctype, data = files[int(req.path.rsplit("/", 1)[1])]
    except (ValueError, IndexError):
        return 404, "text/plain", b"not found"
    return 200, ctype, data


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_any(self, method):
        self.path = urllib.parse.urlsplit(self.path).path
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
        self.wfile.write(body)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def log_message(self, fmt, *args):
        sys.stderr.write("http_server: " + fmt % args + "\n")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
