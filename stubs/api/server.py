#!/usr/bin/env python3
"""Stand-in for the VPN app's API server, which can't be had here: it serves the five endpoints that
ApiUtils calls, on loopback, from data.json beside it.

Usage: python3 server.py [PORT]  (0, the default, takes a free port). The first line printed is the
API's URL, for the app's "vpngate.api.url" setting; then one line for each logged event and for each
verification e-mail, with its link.
"""
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")) as f:
    DATA = json.load(f)
PACKAGE_OF = {}  # e-mail -> the package id it was sent with at a login


def available_server(form):
    country_id, user_type = int(form["country_id"]), form["user_type"]
    for server in DATA["servers"]:
        if country_id in (0, server["country_id"]) and (user_type == "premium" or server["tier"] == "free"):
            config = "client\ndev tun\nproto %s\nremote %s %d\n" % (server["proto"], server["host"], server["port"])
            return {"server": {"id": server["id"], "config": config}}
    return {}


def log_event(form):
    print("event: server %s status %s" % (form["server_id"], form["status"]), flush=True)
    return {"success": True}


def app_login(form):
    email = form.get("email", "")
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        return {"success": False, "error": "That is not a valid e-mail address."}
    if form.get("package_id"):
        PACKAGE_OF[email] = int(form["package_id"])
    print("verification e-mail to %s: vpngate://login?verified=true" % email, flush=True)
    answer = {"success": True}
    if email in PACKAGE_OF:
        answer["package_id"] = PACKAGE_OF[email]
    return answer


GET = {"getCountries": lambda form: DATA["countries"], "getPackages": lambda form: DATA["packages"]}
POST = {"getAvailableServer": available_server, "logEvent": log_event, "appLogin": app_login}


class Handler(BaseHTTPRequestHandler):
    def answer(self, endpoints, form):
        endpoint = endpoints.get(self.path.split("?")[0].rsplit("/", 1)[-1])
        try:
            status, body = (200, endpoint(form)) if endpoint else (404, {"error": "no such endpoint"})
        except (KeyError, ValueError) as e:
            status, body = 400, {"error": "bad parameter: %s" % e}
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer(GET, {})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        self.answer(POST, {key: values[0] for key, values in parse_qs(body).items()})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    httpd = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("http://127.0.0.1:%d/api/" % httpd.server_port, flush=True)
    httpd.serve_forever()
