#!/usr/bin/env python3
"""Stand-in for the KARMA panel, the app's licence server: it refuses every device.

GET /api/playlist-meta answers HTTP 403 whatever MAC and playlist it is asked for, so the app
shows its TRIAL_EXPIRED screen; anything else is a 404. Usage: panel.py [port] (default 8081).
"""
import json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit


class Panel(BaseHTTPRequestHandler):
    def do_GET(self):
        if urlsplit(self.path).path == "/api/playlist-meta":
            self.answer(403, {"error": "device not activated"})
        else:
            self.answer(404, {"error": "not found"})

    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8081
    ThreadingHTTPServer(("127.0.0.1", port), Panel).serve_forever()
