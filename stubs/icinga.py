#!/usr/bin/env python3
"""Stand-in for the Icinga 1.x classic CGIs, which are not packaged here.

Serves, with Basic auth, what the app's Icinga parsers and commands request under
<account URL>/cgi-bin/: status.cgi host and service lists with csvoutput (the columns the
parsers read; the tactical counts are computed from these lists), extinfo.cgi host and service
details with jsonoutput (the field names the parsers read), and cmd.cgi, whose commands
(acknowledge, remove acknowledgement, add and delete comments, enable and disable each setting,
recheck) change the state, so the next request shows the change. The cmd.cgi answer carries
the lines RunCommand reads (the "Produced by Nagios" footer, "successfully" or errorMessage).
The state lives in a small JSON file, created with default hosts and services on first run.

Usage: python3 icinga.py [port] [state file]
       (127.0.0.1, port 8090, /tmp/icinga-state.json by default; user icingaadmin, password icingaadmin)
"""
import base64
import json
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

USER, PASSWORD = "icingaadmin", "icingaadmin"
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
STATE_FILE = sys.argv[2] if len(sys.argv) > 2 else "/tmp/icinga-state.json"

HOSTS = [("core-switch", "UP", "PING OK - Packet loss = 0%, RTA = 0.50 ms"),
         ("fileserver", "UP", "PING OK - Packet loss = 0%, RTA = 0.70 ms"),
         ("printer", "UP", "PING OK - Packet loss = 0%, RTA = 1.20 ms"),
         ("backup", "UP", "PING OK - Packet loss = 0%, RTA = 0.90 ms"),
         ("vpn-gateway", "DOWN", "CRITICAL - Host unreachable"),
         ("remote-site", "UNREACHABLE", "CRITICAL - Network unreachable")]
SERVICES = [("core-switch", "PING", "OK", "PING OK - Packet loss = 0%, RTA = 0.50 ms", "rta=0.5ms"),
            ("core-switch", "Port 24", "CRITICAL", "CRITICAL - Interface down", ""),
            ("fileserver", "SMB", "OK", "SMB OK - share reachable", ""),
            ("fileserver", "Disk /srv", "WARNING", "DISK WARNING - free space: /srv 90 GB (9%)", "/srv=910GB"),
            ("printer", "Toner", "UNKNOWN", "UNKNOWN - SNMP timeout", ""),
            ("backup", "Last backup", "CRITICAL", "CRITICAL - last backup 3 days ago", ""),
            ("backup", "Disk /", "OK", "DISK OK - free space: / 40%", "/=60%"),
            ("vpn-gateway", "PING", "CRITICAL", "CRITICAL - Host unreachable", ""),
            ("remote-site", "PING", "CRITICAL", "CRITICAL - Network unreachable", "")]
SETTINGS = ["active_checks_enabled", "passive_checks_enabled", "notifications_enabled",
            "event_handler_enabled", "flap_detection_enabled"]

# cmd_typ -> (setting, value), as NagiosCommander sends them for hosts and for services
HOST_SETTINGS = {47: ("active_checks_enabled", True), 48: ("active_checks_enabled", False),
                 92: ("passive_checks_enabled", True), 93: ("passive_checks_enabled", False),
                 101: ("obsess_over_host", True), 102: ("obsess_over_host", False),
                 24: ("notifications_enabled", True), 25: ("notifications_enabled", False),
                 43: ("event_handler_enabled", True), 44: ("event_handler_enabled", False),
                 57: ("flap_detection_enabled", True), 58: ("flap_detection_enabled", False)}
SERVICE_SETTINGS = {5: ("active_checks_enabled", True), 6: ("active_checks_enabled", False),
                    39: ("passive_checks_enabled", True), 40: ("passive_checks_enabled", False),
                    99: ("obsess_over_service", True), 100: ("obsess_over_service", False),
                    22: ("notifications_enabled", True), 23: ("notifications_enabled", False),
                    45: ("event_handler_enabled", True), 46: ("event_handler_enabled", False),
                    59: ("flap_detection_enabled", True), 60: ("flap_detection_enabled", False)}


def new_object(status, info, perf, obsess_key, now):
    obj = {"status": status, "info": info, "perf": perf, "last_check": now, "last_state_change": now - 3600,
           "acknowledged": False, "comments": [], obsess_key: True}
    obj.update({key: True for key in SETTINGS})
    return obj


def load():
    if not os.path.exists(STATE_FILE):
        now = int(time.time())
        state = {"next_comment_id": 1, "hosts": {}}
        for name, status, info in HOSTS:
            state["hosts"][name] = new_object(status, info, "", "obsess_over_host", now)
            state["hosts"][name]["services"] = {}
        for host, name, status, info, perf in SERVICES:
            state["hosts"][host]["services"][name] = new_object(status, info, perf, "obsess_over_service", now)
        save(state)
    with open(STATE_FILE) as f:
        return json.load(f)


def save(state):
    with open(STATE_FILE, "w") as f:
        json.dump(state, f, indent=1)


def date(t):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(t))


def duration(t):
    s = int(time.time()) - t
    return "%dd %dh %dm %ds" % (s // 86400, s // 3600 % 24, s // 60 % 60, s % 60)


def details(obj, kind):
    info = {"status": obj["status"], "status_information": obj["info"], "performance_data": obj["perf"],
            "current_attempt": "1/1 (HARD state)", "last_check_time": date(obj["last_check"]),
            "check_type": "ACTIVE", "check_latency": "0.012",
            "next_scheduled_active_check": date(obj["last_check"] + 300),
            "last_state_change": date(obj["last_state_change"]), "last_notification": "N/A",
            kind + "_is_flapping": False, kind + "_in_scheduled_downtime": False,
            "has_been_acknowledged": obj["acknowledged"], "last_update": date(time.time()),
            "obsess_over_" + kind: obj["obsess_over_" + kind], "comments": obj["comments"]}
    info.update({key: obj[key] for key in SETTINGS})
    return info


def run_command(state, form):
    """Applies one cmd.cgi command; returns an error text or None."""
    cmd = int(form.get("cmd_typ", "0"))
    host = state["hosts"].get(form.get("host", ""))
    if cmd in (2, 4):
        for h in state["hosts"].values():
            for obj in [h] + list(h["services"].values()):
                obj["comments"] = [c for c in obj["comments"] if str(c["comment_id"]) != form.get("com_id")]
        return None
    if host is None:
        return "Sorry, but host name is not valid"
    obj = host
    if cmd in (3, 7, 34, 52) or cmd in SERVICE_SETTINGS:
        obj = host["services"].get(form.get("service", ""))
        if obj is None:
            return "Sorry, but service description is not valid"
    settings = HOST_SETTINGS if obj is host else SERVICE_SETTINGS
    if cmd in settings:
        obj[settings[cmd][0]] = settings[cmd][1]
    elif cmd in (1, 3, 33, 34):
        if cmd in (33, 34):
            obj["acknowledged"] = True
        obj["comments"].append({"entry_time": date(time.time()), "author": form.get("com_author", USER),
                                "comment": form.get("com_data", ""), "comment_id": state["next_comment_id"],
                                "persistent": form.get("persistent") == "true",
                                "comment_type": "Acknowledgement" if cmd in (33, 34) else "User",
                                "expires": "N/A"})
        state["next_comment_id"] += 1
    elif cmd in (51, 52):
        obj["acknowledged"] = False
        obj["comments"] = [c for c in obj["comments"] if c["comment_type"] != "Acknowledgement"]
    elif cmd in (96, 7):
        obj["last_check"] = int(time.time())
    else:
        return "Sorry, but this command is not supported"
    return None


class Handler(BaseHTTPRequestHandler):
    def authorized(self):
        expected = "Basic " + base64.b64encode(("%s:%s" % (USER, PASSWORD)).encode()).decode()
        if self.headers.get("Authorization") == expected:
            return True
        self.send_response(401)
        self.send_header("WWW-Authenticate", 'Basic realm="Icinga Access"')
        self.send_header("Content-Length", "0")
        self.end_headers()
        return False

    def do_GET(self):
        if not self.authorized():
            return
        url = urlparse(self.path)
        query = parse_qs(url.query, keep_blank_values=True)
        arg = lambda name: query.get(name, [""])[0]
        state = load()
        if url.path.endswith("/cgi-bin/status.cgi") and "csvoutput" in query:
            if arg("style") == "hostdetail":
                rows = ["'Host';'Status';'Last_Check';'Duration';'Status_Information'"]
                for name, h in state["hosts"].items():
                    rows.append("'%s';'%s';'%s';'%s';'%s'" % (name, h["status"], date(h["last_check"]),
                                                              duration(h["last_state_change"]), h["info"]))
            else:
                rows = ["'Host';'Service';'Status';'Last_Check';'Duration';'Status_Information'"]
                for name, h in state["hosts"].items():
                    for sname, s in h["services"].items():
                        rows.append("'%s';'%s';'%s';'%s';'%s';'%s'" % (name, sname, s["status"], date(s["last_check"]),
                                                                       duration(s["last_state_change"]), s["info"]))
            self.answer("text/plain; charset=utf-8", "\n".join(rows) + "\n")
        elif url.path.endswith("/cgi-bin/extinfo.cgi") and "jsonoutput" in query:
            host = state["hosts"].get(arg("host"))
            if host is None or (arg("type") == "2" and arg("service") not in host["services"]):
                self.send_error(404)
            elif arg("type") == "2":
                info = {"host_name": arg("host"), "service_description": arg("service"),
                        **details(host["services"][arg("service")], "service")}
                self.answer("application/json", json.dumps({"cgi_json_version": "1.11", "extinfo": {"service_info": info}}, indent=1))
            else:
                info = {"host_name": arg("host"), **details(host, "host")}
                self.answer("application/json", json.dumps({"cgi_json_version": "1.11", "extinfo": {"host_info": info}}, indent=1))
        else:
            self.send_error(404)

    def do_POST(self):
        if not self.authorized():
            return
        if not urlparse(self.path).path.endswith("/cgi-bin/cmd.cgi"):
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", "0"))).decode()
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        state = load()
        error = run_command(state, form)
        if error is None:
            save(state)
            message = "<div class='infoMessage'>Your command request was successfully submitted to Icinga for processing.</div>"
        else:
            message = "<div class='errorMessage'>%s</div>" % error
        self.answer("text/html; charset=utf-8", "<html><head><title>External Command Interface</title></head><body>\n"
                    "<!-- Produced by Nagios-compatible Icinga classic CGI stand-in -->\n%s\n</body></html>\n" % message)

    def answer(self, content_type, text):
        body = text.encode()
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
