#!/usr/bin/env python3
"""Stand-in for the app's content update server (the real one can't be had here).

Serves, from a content folder (default stubs/update-content):
  /update.db          the newer database, built at start from src/main/sql/pravila.sql and the
                      folder's update.sql; HEAD and GET give ETag, Last-Modified, Content-Length
                      and X-Database-Content-Version (read from the file's app_metadata)
  /updates            the manifest of the JSON item files in updates/ (sha256, modifiedAt, size;
                      items with key, signature, modifiedAt), computed on each request
  /updates/details    the item titles of each file
  /updates/bundle     the files' contents
  /voices/...         the narrator's voice files
Every request needs "Authorization: Bearer <token>" (by default the app's BuildConfig token).
Prints "Serving on http://127.0.0.1:<port>" once it listens (--port 0 picks a free port).
"""
import argparse
import email.utils
import hashlib
import json
import re
import sqlite3
import tempfile
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

ROOT = Path(__file__).resolve().parent.parent


def app_token():
    config = (ROOT / "src/main/java/ro/priretro/pravila/BuildConfig.java").read_text(encoding="utf-8")
    return re.search(r'REMOTE_UPDATE_AUTH_TOKEN = "([^"]*)"', config).group(1)


def build_database(content, target):
    with sqlite3.connect(target) as db:
        for script in (ROOT / "src/main/sql/pravila.sql", content / "update.sql"):
            db.executescript(script.read_text(encoding="utf-8"))
        return int(db.execute("SELECT value FROM app_metadata WHERE key = 'content_db_version'").fetchone()[0])


def iso_time(seconds):
    return datetime.fromtimestamp(seconds, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def item_key(item):
    title = next((item[name].strip() for name in ("_mergeTitle", "mergeTitle", "previousTitle", "title")
                  if str(item.get(name, "")).strip()), "")
    return ":".join(part for part in (str(item.get("table", "")).strip(), title) if part)


def json_files(content):
    for path in sorted((content / "updates").glob("*.json")):
        data = path.read_bytes()
        items = json.loads(data)
        yield path, data, items if isinstance(items, list) else [items]


def manifest(content):
    files, items = [], []
    for path, data, objects in json_files(content):
        modified_at = iso_time(path.stat().st_mtime)
        files.append({"filename": path.name, "sha256": hashlib.sha256(data).hexdigest(),
                      "modifiedAt": modified_at, "size": len(data)})
        for item in objects:
            item_modified_at = item.get("modifiedAt") or modified_at
            key = item_key(item)
            items.append({"filename": path.name, "key": key, "signature": f"{key}:{item_modified_at}",
                          "modifiedAt": item_modified_at})
    return {"files": files, "items": items, "count": len(files)}


def make_handler(content, database, version, token):
    class Handler(BaseHTTPRequestHandler):
        def send(self, status, body=b"", kind="application/json", headers=()):
            self.send_response(status)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(body)))
            for name, value in headers:
                self.send_header(name, value)
            self.end_headers()
            if self.command != "HEAD":
                self.wfile.write(body)

        def answer(self):
            if self.headers.get("Authorization") != f"Bearer {token}":
                return self.send(401, b'{"error": "unauthorized"}', headers=[("WWW-Authenticate", "Bearer")])
            path = self.path.split("?")[0]
            if path == "/update.db":
                data = database.read_bytes()
                return self.send(200, data, "application/octet-stream", [
                    ("ETag", '"%s"' % hashlib.sha256(data).hexdigest()),
                    ("Last-Modified", email.utils.formatdate(database.stat().st_mtime, usegmt=True)),
                    ("X-Database-Content-Version", str(version)),
                ])
            if path == "/updates":
                body = manifest(content)
            elif path == "/updates/details":
                body = {"files": [{"filename": p.name, "titles": [item.get("title", "") for item in objects]}
                                  for p, _, objects in json_files(content)]}
            elif path == "/updates/bundle":
                body = {"updates": [{"filename": p.name, "content": objects} for p, _, objects in json_files(content)]}
            else:
                voice = (content / path.lstrip("/")).resolve()
                if path.startswith("/voices/") and voice.is_relative_to(content / "voices") and voice.is_file():
                    return self.send(200, voice.read_bytes(), "application/octet-stream")
                return self.send(404, b'{"error": "not found"}')
            self.send(200, json.dumps(body, ensure_ascii=False).encode("utf-8"))

        do_GET = do_HEAD = answer

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--content", type=Path, default=ROOT / "stubs/update-content")
    parser.add_argument("--token", default=None, help="the Bearer token to accept (default: BuildConfig's)")
    args = parser.parse_args()
    content = args.content.resolve()
    database = Path(tempfile.mkdtemp(prefix="pravila-update-")) / "update.db"
    version = build_database(content, database)
    server = ThreadingHTTPServer(("127.0.0.1", args.port),
                                 make_handler(content, database, version, args.token or app_token()))
    print(f"Serving on http://127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
