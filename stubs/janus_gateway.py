#!/usr/bin/env python3
"""Stand-in for the SDK's video-call gateway (tv.tok.conference.janus.JanusSocket's server), on
127.0.0.1:8091. See README, "Stand-ins".

JSON over WebSocket with the sub-protocol toktv-janus-protocol. A client connects with
?token=<room channel>-<random>[-<member jid, url-encoded>] (the tokens the XMPP stand-in hands out): the
channel tells the room, the member names the client's feeds (the token itself when it names nobody).
The gateway pushes the fast_auth login, answers ping, publish (an SDP answer built from the offer),
subscribe (an offer for a feed published in the room), start, trickle, stop, broadcast and logout,
and tells the others in the room of feeds that come and go. No media flows.
"""
import base64
import hashlib
import json
import socketserver
import struct
import sys
import threading
import urllib.parse

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
PROTOCOL = "toktv-janus-protocol"
rooms = {}  # channel -> list of Client
lock = threading.RLock()


def answer_sdp(offer, direction):
    """The gateway's side of an offer: each m-line with its mid and codecs, in the given direction."""
    out = ["v=0", "o=- 1 1 IN IP4 127.0.0.1", "s=-", "t=0 0"]
    for line in offer.splitlines():
        if line.startswith("m=") or line.startswith("a=mid:") or line.startswith("a=rtpmap:"):
            out.append(line)
        if line.startswith("a=mid:"):
            out += ["a=" + direction, "a=rtcp-mux"]
    return "\r\n".join(out) + "\r\n"


def feed_offer(offer, feed, medium):
    """An offer sending the published feed to a subscriber, labelled by the feed."""
    sdp = answer_sdp(offer, "sendonly")
    return sdp.replace("a=rtcp-mux", "a=rtcp-mux\r\na=msid:%s %s%s0" % (feed, feed, medium[0]))


class Client:
    def __init__(self, handler, token):
        self.handler = handler
        parts = token.split("-", 2)
        self.channel = parts[0]
        self.feed = parts[2] if len(parts) > 2 and parts[2] else token
        self.published = {}  # medium -> offer sdp
        self.send_lock = threading.Lock()

    def others(self):
        return [c for c in rooms.get(self.channel, []) if c is not self]

    def send(self, message):
        data = json.dumps(message).encode()
        header = bytes([0x81])
        if len(data) < 126:
            header += bytes([len(data)])
        elif len(data) < 65536:
            header += bytes([126]) + struct.pack(">H", len(data))
        else:
            header += bytes([127]) + struct.pack(">Q", len(data))
        try:
            with self.send_lock:
                self.handler.request.sendall(header + data)
        except OSError:
            pass

    def feed_event(self, event, medium):
        for other in self.others():
            other.send({"event": "feed", "payload": {"event": event, "feed": {"feed": self.feed, "medium": medium}}})

    def handle(self, message):
        request, rid = message.get("request"), message.get("id")
        payload = message.get("payload") or {}
        medium, feed = payload.get("medium"), payload.get("feed")
        reply = {}
        with lock:
            if request == "publish":
                jsep = payload.get("jsep") or {}
                if jsep.get("type") != "offer" or not medium:
                    return self.error(rid, "publish needs a medium and an offer")
                self.published[medium] = jsep.get("sdp", "")
                reply = {"jsep": {"type": "answer", "sdp": answer_sdp(jsep.get("sdp", ""), "recvonly")}}
                self.send({"response": request, "id": rid, "payload": reply})
                self.feed_event("new", medium)
                return
            elif request == "subscribe":
                owner = next((c for c in self.others() if c.feed == feed and medium in c.published), None)
                if owner is None:
                    return self.error(rid, "no feed %s of %s in the room" % (medium, feed))
                reply = {"feed": feed, "medium": medium,
                         "jsep": {"type": "offer", "sdp": feed_offer(owner.published[medium], feed, medium)}}
            elif request == "start":
                if ((payload.get("jsep") or {}).get("type")) != "answer":
                    return self.error(rid, "start needs an answer")
                self.send({"event": "webrtc", "payload": {"event": "up", "status": "up", "feed": feed, "medium": medium}})
            elif request == "stop" and feed is None and medium in self.published:
                del self.published[medium]
                self.feed_event("gone", medium)
            elif request == "broadcast":
                for other in self.others():
                    other.send({"event": "broadcast", "payload": payload})
            elif request not in ("ping", "trickle", "stop", "logout"):
                return self.error(rid, "unknown request %s" % request)
        self.send({"response": request, "id": rid, "payload": reply})

    def error(self, rid, text):
        self.send({"response": "error", "id": rid, "payload": {"error": text}})

    def join(self):
        with lock:
            rooms.setdefault(self.channel, []).append(self)
            self.send({"response": "login", "id": "fast_auth", "payload": {"feed": self.feed}})
            for other in self.others():
                for medium in other.published:
                    self.send({"event": "feed", "payload": {"event": "new", "feed": {"feed": other.feed, "medium": medium}}})

    def leave(self):
        with lock:
            members = rooms.get(self.channel, [])
            if self in members:
                members.remove(self)
                for medium in list(self.published):
                    self.feed_event("gone", medium)
            if not members:
                rooms.pop(self.channel, None)


class Handler(socketserver.BaseRequestHandler):
    def read_exact(self, n):
        data = b""
        while len(data) < n:
            chunk = self.request.recv(n - len(data))
            if not chunk:
                raise EOFError()
            data += chunk
        return data

    def handle(self):
        head = b""
        while b"\r\n\r\n" not in head:
            chunk = self.request.recv(4096)
            if not chunk:
                return
            head += chunk
        lines = head.split(b"\r\n\r\n")[0].decode("latin-1").split("\r\n")
        headers = {k.strip().lower(): v.strip() for k, _, v in (l.partition(":") for l in lines[1:])}
        query = urllib.parse.parse_qs(urllib.parse.urlparse(lines[0].split(" ")[1]).query)
        protocols = [p.strip() for p in headers.get("sec-websocket-protocol", "").split(",")]
        key = headers.get("sec-websocket-key")
        if not key or PROTOCOL not in protocols:
            self.request.sendall(b"HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n")
            return
        accept = base64.b64encode(hashlib.sha1((key + GUID).encode()).digest()).decode()
        self.request.sendall(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                              "Sec-WebSocket-Accept: %s\r\nSec-WebSocket-Protocol: %s\r\n\r\n" % (accept, PROTOCOL)).encode())
        client = Client(self, query.get("token", [""])[0])
        client.join()
        try:
            self.frames(client)
        except (EOFError, OSError):
            pass
        finally:
            client.leave()

    def frames(self, client):
        text = b""
        while True:
            b0, b1 = self.read_exact(2)
            opcode, length = b0 & 0x0F, b1 & 0x7F
            if length == 126:
                length = struct.unpack(">H", self.read_exact(2))[0]
            elif length == 127:
                length = struct.unpack(">Q", self.read_exact(8))[0]
            mask = self.read_exact(4) if b1 & 0x80 else b"\0\0\0\0"
            data = bytes(b ^ mask[i % 4] for i, b in enumerate(self.read_exact(length)))
            if opcode == 0x8:
                with client.send_lock:
                    self.request.sendall(bytes([0x88, len(data[:2])]) + data[:2])
                return
            if opcode == 0x9:
                with client.send_lock:
                    self.request.sendall(bytes([0x8A, len(data)]) + data)
                continue
            if opcode in (0x1, 0x0):
                text += data
                if b0 & 0x80:
                    try:
                        message = json.loads(text.decode())
                    except ValueError:
                        message = None
                    text = b""
                    if isinstance(message, dict):
                        client.handle(message)
                        if message.get("request") == "logout":
                            return


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8091
    with Server(("127.0.0.1", port), Handler) as server:
        print("video-call gateway stand-in on 127.0.0.1:%d" % port, flush=True)
        server.serve_forever()
