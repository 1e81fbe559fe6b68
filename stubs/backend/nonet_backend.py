#!/usr/bin/env python3
"""STAND-IN for the NONET backend (the WordPress REST API that NonetApi calls), which cannot be
reached from here. It answers every call of NonetApi, reached as /?rest_route=/nonet/v1/..., in the
same JSON shapes, and computes each answer from the request and its data file of accounts
(accounts.json: email, level, Pod, activation code). It keeps what it is told for its run only.

  python3 stubs/backend/nonet_backend.py [--port 8787] [--data accounts.json] [--outbox DIR]

A magic-link mail is not sent: it is appended to DIR/outbox.jsonl ({"to", "link", "sentAt"}).
The app is pointed at it with the system property nonet.api.baseUrl=http://127.0.0.1:PORT.
GET /?rest_route=/stub/state shows what it recorded (API calls, tasks, push tokens, logouts).
"""
import argparse
import base64
import hashlib
import hmac
import json
import os
import re
import secrets
import sys
import threading
import time
import uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PREFIX = "/nonet/v1"
MAGIC_LINK_TTL = timedelta(minutes=15)
JWT_TTL = timedelta(days=30)
TASK_STATUSES = {"done", "postponed", "skipped"}


def iso(moment):
    return moment.astimezone(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.") + f"{moment.microsecond // 1000:03d}Z"


class ApiError(Exception):
    def __init__(self, status, code, message, user_message):
        super().__init__(message)
        self.status, self.code, self.message, self.user_message = status, code, message, user_message


class Backend:
    def __init__(self, data, outbox_dir):
        self.content_version = data.get("contentVersion", "1.0.0")
        self.accounts = {a["userId"]: dict(a) for a in data["accounts"]}
        self.outbox = os.path.join(outbox_dir, "outbox.jsonl")
        self.secret = secrets.token_bytes(32)
        self.lock = threading.Lock()
        self.sessions = {}       # jwt -> userId
        self.magic_tokens = {}   # token -> (userId, expires, used)
        self.progress = {}       # userId -> {"startedAt", "done": [taskId]}
        self.events = {}         # eventId -> recorded task event
        self.push_tokens = {}    # fcmToken -> {"userId", "timezone", "locale", "appVersion"}
        self.logouts = []
        self.requests = 0        # calls to the /nonet/v1 API

    # ----- helpers -------------------------------------------------------------------------
    def issue_jwt(self, user_id, now):
        def b64(raw):
            return base64.urlsafe_b64encode(raw).rstrip(b"=").decode()
        header = b64(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
        payload = b64(json.dumps({"sub": user_id, "iat": int(now.timestamp()),
                                  "exp": int((now + JWT_TTL).timestamp()), "jti": uuid.uuid4().hex}).encode())
        signature = b64(hmac.new(self.secret, f"{header}.{payload}".encode(), hashlib.sha256).digest())
        token = f"{header}.{payload}.{signature}"
        self.sessions[token] = user_id
        return token

    def activation(self, user_id, now):
        account = self.accounts[user_id]
        progress = self.progress.setdefault(user_id, {"startedAt": now, "done": []})
        done = len(progress["done"])
        week, day = min(done // 7 + 1, 5), (done % 7 + 1 if done < 35 else 7)
        return {
            "userId": user_id,
            "email": account["email"],
            "level": account["level"],
            "hasPod": account["hasPod"],
            "jwt": self.issue_jwt(user_id, now),
            "jwtExpiresAt": iso(now + JWT_TTL),
            "programState": {"currentWeek": week, "currentDay": day, "startedAt": iso(progress["startedAt"])},
            "programContent": {"contentVersion": self.content_version},
        }

    def user_of(self, headers):
        auth = headers.get("Authorization", "")
        token = auth[len("Bearer "):] if auth.startswith("Bearer ") else ""
        user_id = self.sessions.get(token)
        if user_id is None:
            raise ApiError(401, "UNAUTHORIZED", "Missing or unknown token", "Sessione scaduta. Attiva di nuovo il programma.")
        return user_id, token

    # ----- routes --------------------------------------------------------------------------
    def handle(self, method, route, body, headers):
        now = datetime.now(timezone.utc)
        with self.lock:
            if method == "GET" and route == "/stub/state":
                return {"requests": self.requests, "events": list(self.events.values()),
                        "pushTokens": self.push_tokens, "logouts": self.logouts}
            self.requests += 1
            if not route.startswith(PREFIX):
                raise ApiError(404, "NOT_FOUND", f"No route {route}", "Servizio non disponibile.")
            path = route[len(PREFIX):]
            if method == "GET" and path == "/config":
                return {"minAppVersion": "1.0", "recommendedAppVersion": "1.7", "maintenance": False,
                        "programContent": {"contentVersion": self.content_version}}
            if method != "POST":
                raise ApiError(404, "NOT_FOUND", f"No route {method} {route}", "Servizio non disponibile.")
            if path == "/activation/verify":
                code = str(body.get("code", ""))
                if not re.fullmatch(r"\d{6}", code):
                    raise ApiError(400, "INVALID_INPUT", "code must be 6 digits", "Inserisci tutte e 6 le cifre.")
                account = next((a for a in self.accounts.values() if a["activationCode"] == code), None)
                if account is None:
                    raise ApiError(404, "CODE_NOT_FOUND", "Unknown activation code", "Codice non valido. Controlla l'email di acquisto.")
                return self.activation(account["userId"], now)
            if path == "/magic-link/send":
                email = str(body.get("email", "")).strip().lower()
                if "@" not in email or "." not in email:
                    raise ApiError(400, "INVALID_INPUT", "email is not valid", "Email non valida.")
                account = next((a for a in self.accounts.values() if a["email"].lower() == email), None)
                # The answer is the same for unknown emails, so that it tells nobody who bought.
                if account is not None:
                    token = secrets.token_urlsafe(24)
                    self.magic_tokens[token] = (account["userId"], now + MAGIC_LINK_TTL, False)
                    with open(self.outbox, "a", encoding="utf-8") as out:
                        out.write(json.dumps({"to": account["email"], "link": f"nonet://magic-link?token={token}",
                                              "sentAt": iso(now)}) + "\n")
                return {"sent": True}
            if path == "/activation/verify-magic":
                token = str(body.get("magicToken", ""))
                entry = self.magic_tokens.get(token)
                if entry is None or entry[2] or entry[1] < now:
                    raise ApiError(410, "MAGIC_LINK_INVALID", "Unknown, used or expired magic token",
                                   "Il link non è più valido. Chiedine uno nuovo.")
                self.magic_tokens[token] = (entry[0], entry[1], True)
                return self.activation(entry[0], now)
            user_id, jwt = self.user_of(headers)
            if path == "/program/task-complete":
                missing = [k for k in ("eventId", "taskId", "status", "completedAt") if not body.get(k)]
                if missing or body["status"] not in TASK_STATUSES:
                    raise ApiError(400, "INVALID_INPUT", f"bad task event: {missing or body['status']}", "Dati del task non validi.")
                event = dict(body, userId=user_id, receivedAt=iso(now))
                # Idempotent per eventId: a retried event is recorded once.
                if body["eventId"] not in self.events:
                    self.events[body["eventId"]] = event
                    progress = self.progress.setdefault(user_id, {"startedAt": now, "done": []})
                    if body["status"] == "done" and body["taskId"] not in progress["done"]:
                        progress["done"].append(body["taskId"])
                return {"ok": True, "eventId": body["eventId"]}
            if path == "/auth/logout":
                self.sessions.pop(jwt, None)
                self.logouts.append(user_id)
                return {"ok": True}
            if path == "/device/register-push":
                token = str(body.get("fcmToken", ""))
                if not token:
                    raise ApiError(400, "INVALID_INPUT", "fcmToken missing", "Dati non validi.")
                self.push_tokens[token] = {"userId": user_id, "timezone": body.get("timezone"),
                                           "locale": body.get("locale"), "appVersion": body.get("appVersion")}
                return {"ok": True}
            if path == "/device/unregister-push":
                self.push_tokens.pop(str(body.get("fcmToken", "")), None)
                return {"ok": True}
            raise ApiError(404, "NOT_FOUND", f"No route {route}", "Servizio non disponibile.")


def make_handler(backend):
    class Handler(BaseHTTPRequestHandler):
        def log_message(self, fmt, *args):
            pass

        def answer(self, status, payload):
            raw = json.dumps(payload).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(raw)))
            self.end_headers()
            self.wfile.write(raw)

        def serve(self, method):
            request_id = uuid.uuid4().hex[:12]
            try:
                route = parse_qs(urlparse(self.path).query).get("rest_route", [""])[0]
                length = int(self.headers.get("Content-Length") or 0)
                raw = self.rfile.read(length) if length else b""
                try:
                    body = json.loads(raw) if raw.strip() else {}
                except ValueError:
                    raise ApiError(400, "INVALID_JSON", "Body is not JSON", "Richiesta non valida.")
                if not isinstance(body, dict):
                    raise ApiError(400, "INVALID_JSON", "Body is not an object", "Richiesta non valida.")
                self.answer(200, backend.handle(method, route, body, self.headers))
            except ApiError as e:
                self.answer(e.status, {"error": {"code": e.code, "message": e.message,
                                                 "userMessage": e.user_message, "requestId": request_id}})

        def do_GET(self):
            self.serve("GET")

        def do_POST(self):
            self.serve("POST")

    return Handler


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in for the NONET backend")
    parser.add_argument("--port", type=int, default=8787, help="0 picks a free port")
    parser.add_argument("--data", default=os.path.join(here, "accounts.json"))
    parser.add_argument("--outbox", default=os.path.join(here, "outbox"))
    args = parser.parse_args()
    os.makedirs(args.outbox, exist_ok=True)
    with open(args.data, encoding="utf-8") as f:
        backend = Backend(json.load(f), args.outbox)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(backend))
    print(f"NONET backend stand-in on http://127.0.0.1:{server.server_address[1]} "
          f"(outbox {os.path.join(args.outbox, 'outbox.jsonl')})", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
