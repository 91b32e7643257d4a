#!/usr/bin/env python3
"""Stand-in for the PNP4Nagios graph pages, which are not packaged here.

Apache (stubs/nagios-server.sh) proxies /pnp4nagios to it, so it answers on the Nagios
account's scheme, host and port, as the action_url links of the demo hosts and services expect.
For the host and service named in the request (host=, srv=) the graph page has, per time span,
the lines the app's ExtraPageParser reads: a service line, a time-span line with its dates, a
class="graph" image line, then the end marker. The image URLs answer a solid-colour PNG
placeholder: no graph renderer.

Usage: python3 pnp4nagios.py [port]    (listens on 127.0.0.1, port 8091 by default)
"""
import html
import struct
import sys
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse

SPANS = [("4 Hours", 4 * 3600), ("25 Hours", 25 * 3600), ("One Week", 7 * 86400),
         ("One Month", 31 * 86400), ("One Year", 365 * 86400)]
COLOURS = [(70, 130, 180), (60, 160, 90), (200, 150, 40), (170, 70, 150), (120, 120, 120)]


def png(width, height, rgb):
    """A PNG of one colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\0" + bytes(rgb) * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def graph_page(host, srv):
    now = time.time()
    label = "Host Perfdata" if srv == "_HOST_" else srv
    lines = ["<html><head><title>PNP4Nagios</title></head><body>", "<!-- Graph Content Start-->"]
    for view, (span, seconds) in enumerate(SPANS):
        start = time.strftime("%d.%m.%y %H:%M", time.localtime(now - seconds))
        end = time.strftime("%d.%m.%y %H:%M", time.localtime(now))
        lines.append("<strong>Service: </strong>%s<p>" % html.escape(label))
        lines.append("<strong>%s</strong> %s - %s" % (span, start, end))
        lines.append('<img class="graph" src="/pnp4nagios/index.php/image?host=%s&srv=%s&view=%d&source=0" alt="%s">'
                     % (quote(host), quote(srv), view, span))
    lines += ["<!-- Graph Content End-->", "</body></html>", ""]
    return "\n".join(lines).encode()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        host = query.get("host", [""])[0]
        srv = query.get("srv", ["_HOST_"])[0]
        if url.path.endswith("/graph"):
            self.answer("text/html; charset=utf-8", graph_page(host, srv))
        elif url.path.endswith("/image"):
            view = int(query.get("view", ["0"])[0]) % len(COLOURS)
            self.answer("image/png", png(597, 201, COLOURS[view]))
        else:
            self.send_error(404)

    def answer(self, content_type, body):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8091
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
