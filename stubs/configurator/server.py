#!/usr/bin/env python3
"""Stand-in for the harp configurator service, which this machine cannot reach.

Serves the made-up configurations of data.json by their ID:
  GET /api/configurations/<id>  -> the configuration as JSON, or 404 {"message": ...} for an unknown ID
  GET /configurations/<id>      -> a small HTML page of the configuration (what "Open in browser" shows)
Run: python3 server.py --port 8765   (the app reads the base URL from -Dcrossharp.configurator.url)
"""
import argparse
import html
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlparse


def load(path):
    with open(path, encoding="utf-8") as data:
        return {config["id"]: config for config in json.load(data)["configurations"]}


class Handler(BaseHTTPRequestHandler):
    configurations = {}

    def do_GET(self):
        parts = [unquote(part) for part in urlparse(self.path).path.strip("/").split("/")]
        if len(parts) == 3 and parts[:2] == ["api", "configurations"]:
            self.configuration(parts[2], page=False)
        elif len(parts) == 2 and parts[0] == "configurations":
            self.configuration(parts[1], page=True)
        else:
            self.answer(404, {"message": "Not found."})

    def configuration(self, config_id, page):
        config = self.configurations.get(config_id)
        if config is None:
            self.answer(404, {"message": f"No configuration with the ID {config_id} was found."})
        elif page:
            rows = "".join(
                f"<tr><th>{html.escape(label)}</th>" + "".join(f"<td>{html.escape(note)}</td>" for note in config[key]) + "</tr>"
                for label, key in (("Blow", "blowNotes"), ("Draw", "drawNotes"))
            )
            body = f"<!doctype html><title>{html.escape(config['name'])}</title><h1>{html.escape(config['name'])}</h1><table>{rows}</table>"
            self.send(200, "text/html; charset=utf-8", body.encode("utf-8"))
        else:
            self.answer(200, config)

    def answer(self, status, payload):
        self.send(status, "application/json", json.dumps(payload).encode("utf-8"))

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = parser.parse_args()
    Handler.configurations = load(args.data)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print(f"configurator stand-in on http://{args.host}:{server.server_port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
