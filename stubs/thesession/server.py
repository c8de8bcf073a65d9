#!/usr/bin/env python3
"""Stand-in for thesession.org's tune API, which this machine cannot reach.

Serves the tunes of data.json (settings in ABC we wrote ourselves):
  GET /tunes/search?q=<words>&format=json&perpage=<n> -> {"q", "total", "tunes": [...]}: the tunes whose
      name or aliases hold every word of q, best matches first (at most perpage)
  GET /tunes/<id>?format=json -> the tune with its aliases and settings, or 404 {"message": ...}
Run: python3 server.py --port 8766   (--port 0 picks a free port; the first line printed names it)
The app reads the base URL from -Dcrossharp.thesession.url.
"""
import argparse
import json
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


def words(text):
    return re.sub(r"[^0-9a-z]+", " ", text.lower()).split()


def summary(tune, terms):
    """A search result: the alias shown is the first one holding every term, else the first."""
    aliases = tune.get("aliases", [])
    alias = next((a for a in aliases if all(t in words(a) for t in terms)), aliases[0] if aliases else None)
    return {
        "id": tune["id"],
        "name": tune["name"],
        "alias": alias,
        "type": tune["type"],
        "key": tune["settings"][0]["key"] if tune["settings"] else None,
        "settingCount": len(tune["settings"]),
    }


def search(tunes, query, perpage):
    terms = words(query)
    phrase = " ".join(terms)
    found = []
    for tune in tunes:
        texts = [" ".join(words(t)) for t in [tune["name"]] + tune.get("aliases", [])]
        if terms and all(any(t in text.split() for text in texts) for t in terms):
            # Whole phrase in the name first, then the phrase in an alias, then loose word matches.
            rank = 0 if phrase in texts[0] else 1 if any(phrase in text for text in texts[1:]) else 2
            found.append((rank, -tune.get("timesPlayed", 0), tune))
    found.sort(key=lambda entry: entry[:2])
    return {"q": query, "total": len(found), "tunes": [summary(tune, terms) for _, _, tune in found[:perpage]]}


class Handler(BaseHTTPRequestHandler):
    tunes = []

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        parts = url.path.strip("/").split("/")
        if parts == ["tunes", "search"]:
            perpage = int(query.get("perpage", ["10"])[0])
            self.answer(200, search(self.tunes, query.get("q", [""])[0], perpage))
        elif len(parts) == 2 and parts[0] == "tunes" and parts[1].isdigit():
            tune = next((t for t in self.tunes if t["id"] == int(parts[1])), None)
            if tune is None:
                self.answer(404, {"message": f"No tune with the id {parts[1]}."})
            else:
                self.answer(200, tune)
        else:
            self.answer(404, {"message": "Not found."})

    def answer(self, status, payload):
        body = json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8766)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as data:
        Handler.tunes = json.load(data)["tunes"]
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print(f"thesession stand-in on http://{args.host}:{server.server_port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
