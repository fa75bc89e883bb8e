#!/usr/bin/env python3
"""Stand-in for an IPTV provider: the Xtream Codes API, the M3U and XMLTV hosts and the streams.

Serves from the data folder beside it, on 127.0.0.1:
  /player_api.php?username=&password=&action=...  get_live_categories, get_vod_categories,
      get_series_categories, get_series, get_series_info&series_id=N (from data/xtream.json;
      wrong credentials are refused with 401, an unknown series gives {})
  /playlist.m3u                     data/playlist.m3u, its {base} replaced by this server's URL
  /epg.xml, /epg.xml.gz             XMLTV built from data/epg.json, times relative to the current hour
  /<live|movie|series>/<user>/<pass>/<id>.<ext>   a five-minute silent WAV as the stream of a known id
      (long enough for the app's continue-watching rule: stopped after the first minute)
Usage: provider.py [port] (default 8082).
"""
import gzip, json, os, struct, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return f.read()


def xmltv():
    hour = int(time.time()) // 3600 * 3600
    stamp = lambda t: time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(t))
    esc = lambda s: s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    rows = ['<?xml version="1.0" encoding="UTF-8"?>', "<tv>"]
    for p in json.loads(load("epg.json")):
        start = hour + int(p["start_min"]) * 60
        rows.append('<programme channel="%s" start="%s" stop="%s"><title>%s</title><desc>%s</desc></programme>' % (
            p["channel"], stamp(start), stamp(start + int(p["minutes"]) * 60), esc(p["title"]), esc(p["desc"])))
    return "\n".join(rows + ["</tv>"]).encode()


def wav(seconds=300):
    data = 8000 * seconds
    return (b"RIFF" + struct.pack("<I", 36 + data) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
            + b"data" + struct.pack("<I", data) + b"\x80" * data)


class Provider(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        xtream = json.loads(load("xtream.json"))
        authorized = lambda user, password: user == xtream["username"] and password == xtream["password"]
        parts = url.path.strip("/").split("/")
        if url.path == "/player_api.php":
            if not authorized(query.get("username"), query.get("password")):
                return self.answer(401, json.dumps({"user_info": {"auth": 0}}).encode())
            action = query.get("action", "")
            if action == "get_series_info":
                body = xtream["series_info"].get(query.get("series_id", ""), {})
            elif action in ("get_live_categories", "get_vod_categories", "get_series_categories", "get_series"):
                body = xtream[action[4:]]
            else:
                body = {"user_info": {"auth": 1, "username": xtream["username"], "status": "Active"}}
            return self.answer(200, json.dumps(body).encode(), "application/json")
        if url.path == "/playlist.m3u":
            base = "http://%s:%d" % self.server.server_address[:2]
            return self.answer(200, load("playlist.m3u").replace("{base}", base).encode(), "audio/x-mpegurl")
        if url.path in ("/epg.xml", "/epg.xml.gz"):
            body = xmltv()
            return self.answer(200, gzip.compress(body) if url.path.endswith(".gz") else body, "application/xml")
        if len(parts) == 4 and parts[0] in xtream["streams"] and authorized(parts[1], parts[2]):
            if parts[3].split(".")[0] in xtream["streams"][parts[0]]:
                return self.answer(200, wav(), "audio/wav")
        self.answer(404, b"not found")

    def answer(self, code, data, kind="text/plain"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8082
    ThreadingHTTPServer(("127.0.0.1", port), Provider).serve_forever()
