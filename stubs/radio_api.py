#!/usr/bin/env python3
"""Stand-in for the radio's API server and image host, which can't be reached here.

It serves HTTPS on 127.0.0.1:443 for api.radio-service.example and admin.streamhost.example
(stubs/hosts maps both names to this machine), answering from the station data in
stubs/station.json: the radio API (interface.php, zenelike/rigiradio.php, log.php,
get_content.php), each stream's song title, the logo, background and flyer images (solid PNGs
made from the data) and each stream's audio (a WAV tone). Server errors come as {"error": "code"}.

At its start it makes a certificate for both names and a JVM trust store for it in its folder
(--dir, kept and reused while there). For the tests it also takes POST /_data (JSON merged into
the station data), POST /_reset (data, like counts and request log back to the start) and
GET /_requests (the requests seen, with the bodies of posted logs).

    python3 stubs/radio_api.py --dir target/stubs
"""
import argparse
import copy
import json
import math
import os
import ssl
import struct
import subprocess
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HOSTS = ["api.radio-service.example", "admin.streamhost.example"]
HERE = os.path.dirname(os.path.abspath(__file__))


def make_tls(folder):
    """Certificate, key and JVM trust store in folder, made once."""
    os.makedirs(folder, exist_ok=True)
    cert, key = os.path.join(folder, "cert.pem"), os.path.join(folder, "key.pem")
    store = os.path.join(folder, "truststore.jks")
    if not os.path.exists(store):
        san = ",".join("DNS:" + h for h in HOSTS)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                        "-keyout", key, "-out", cert, "-subj", "/CN=" + HOSTS[0],
                        "-addext", "subjectAltName=" + san], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "radio-stand-in",
                        "-file", cert, "-keystore", store + ".tmp", "-storetype", "JKS",
                        "-storepass", "changeit"], check=True, capture_output=True)
        os.replace(store + ".tmp", store)
    return cert, key


def png(width, height, colour):
    """A solid PNG of the given size and "#rrggbb" colour."""
    row = b"\x00" + bytes.fromhex(colour[1:]) * width

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) +
            chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def wav(stream_id, seconds=2, rate=8000):
    """A mono 16-bit tone, pitched by the stream's id."""
    frames = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 220 * stream_id * i / rate)))
                      for i in range(rate * seconds))
    return (b"RIFF" + struct.pack("<I", 36 + len(frames)) + b"WAVEfmt " +
            struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16) +
            b"data" + struct.pack("<I", len(frames)) + frames)


class Station:
    """The station data, the like counts per stream and song, and the requests seen."""

    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            self.initial = json.load(f)
        self.lock = threading.Lock()
        self.reset()

    def reset(self):
        self.data = copy.deepcopy(self.initial)
        self.likes = {}
        self.requests = []

    def merge(self, changes):
        for key, value in changes.items():
            if isinstance(value, dict) and isinstance(self.data.get(key), dict):
                self.data[key].update(value)
            else:
                self.data[key] = value


class Handler(BaseHTTPRequestHandler):
    station = None

    def log_message(self, *args):
        pass

    def reply(self, body, kind="application/json; charset=utf-8", status=200):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.handle_request(None)

    def do_POST(self):
        self.handle_request(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8"))

    def handle_request(self, body):
        url = urlsplit(self.path)
        path = "/" + "/".join(p for p in url.path.split("/") if p)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        st = self.station
        with st.lock:
            if path == "/_data":
                st.merge(json.loads(body))
                return self.reply({"ok": 1})
            if path == "/_reset":
                st.reset()
                return self.reply({"ok": 1})
            if path == "/_requests":
                return self.reply(st.requests)
            st.requests.append({"method": self.command, "path": path, "query": query, "body": body})
            answer = self.answer(st, path, query)
        if answer is None:
            self.reply({"error": "not_found"}, status=404)
        elif isinstance(answer, tuple):
            self.reply(*answer)
        else:
            self.reply(answer)

    def answer(self, st, path, query):
        data = st.data
        if path == "/radio/interface.php":
            if query.get("sku") != data["sku"]:
                return {"error": "missing_field"}
            sync = query.get("sync")
            if sync == "radio":
                return data["radio"]
            if sync == "beallitasok":
                fields = query["mezo"].split(",") if "mezo" in query else list(data["beallitasok"])
                return {f: data["beallitasok"][f] for f in fields if f in data["beallitasok"]}
            if sync == "color":
                return data["colors"]
            if sync == "flyer":
                return data["flyers"].get(query.get("stream_id"), [])
            if sync == "stream":
                return data["streams"]
            if sync == "musor":
                stream = query.get("stream")
                return [m for m in data["musorok"] if stream is None or str(m["stream_id"]) == stream]
            return {"error": "missing_field"}
        if path == "/radio/songtitle.php":
            return data["songs"].get(query.get("stream_id"), ""), "text/plain; charset=utf-8"
        if path == "/radio/zenelike/rigiradio.php":
            stream = query.get("stream_id")
            current = data["songs"].get(stream, "")
            counts = st.likes.setdefault((stream, current), {"likes": 0, "dislikes": 0})
            action = query.get("action", "")
            field = "dislikes" if "dislike" in action else "likes"
            if action in ("like", "dislike"):
                counts[field] += 1
            elif action in ("unlike", "undislike"):
                counts[field] = max(0, counts[field] - 1)
            return {"current": current, "likes": counts["likes"], "dislikes": counts["dislikes"]}
        if path == "/radio/log.php":
            return {"ok": 1} if query.get("sku") == data["sku"] else {"error": "missing_field"}
        if path == "/radio/get_content.php":
            content = data["content"].get(query.get("filename"))
            return None if content is None else (content, "text/plain; charset=utf-8")
        if data["images"].get(path):
            width, height, colour = data["images"][path]
            return png(width, height, colour), "image/png"
        if path.startswith("/radio/stream/") and path.endswith(".wav"):
            stream = path[len("/radio/stream/"):-len(".wav")]
            if any(str(s["id"]) == stream for s in data["streams"]):
                return wav(int(stream)), "audio/wav"
        return None


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the radio API server")
    parser.add_argument("--dir", default=os.path.join(HERE, "..", "target", "stubs"),
                        help="folder for the certificate and the trust store")
    parser.add_argument("--data", default=os.path.join(HERE, "station.json"))
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()
    cert, key = make_tls(args.dir)
    Handler.station = Station(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("radio stand-in listening on 127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
