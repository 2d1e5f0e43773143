#!/usr/bin/env python3
"""A small in-memory stand-in for the app's server, for this machine only (127.0.0.1).

Run: python3 stubs/server.py [port]   (or MIMETRO_PORT; 0 picks a free port). The first line it
prints is the address, e.g. http://127.0.0.1:8765; point the app at it with -Dmimetro.server.

It does the real work of each endpoint the app calls, from the app's callers: accounts with tokens,
and the rest listed in ROUTES. Plain stand-ins, each marked where it is written: billing (always
unpaid).
"""
import json, os, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.Lock()
USERS = {}    # id -> {id, full_name, role, grade_level, email, password}
TOKENS = {}   # token -> user id
ROUTES = {}   # (method, path) -> handler(user, query, body) -> dict; raise Refused for an error


class Refused(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def route(method, path, signed_in=True):
    def register(handler):
        ROUTES[(method, path)] = (handler, signed_in)
        return handler
    return register


def public(user):
    return {"id": user["id"], "full_name": user["full_name"], "role": user["role"], "grade_level": user["grade_level"]}


def signed(user):
    token = secrets.token_hex(16)
    TOKENS[token] = user["id"]
    return {"token": token, "user": public(user)}


ROLES = ("ogrenci", "veli", "ogretmen")
GRADES = [str(g) for g in range(1, 13)] + ["Mezun"]


@route("POST", "/auth/register", signed_in=False)
def register(user, query, body):
    role, name = body.get("role", ""), str(body.get("fullName", "")).strip()
    email, password = str(body.get("email", "")).strip().lower(), str(body.get("password", ""))
    grade = str(body.get("gradeLevel", ""))
    if role not in ROLES:
        raise Refused(400, "Geçersiz rol.")
    if not name:
        raise Refused(400, "Ad soyad gerekli.")
    if "@" not in email or "." not in email.split("@")[-1]:
        raise Refused(400, "Geçerli bir e-posta gir.")
    if len(password) < 8:
        raise Refused(400, "Şifre en az 8 karakter olmalı.")
    if role == "ogrenci" and grade not in GRADES:
        raise Refused(400, "Sınıfını seç.")
    if any(u["email"] == email for u in USERS.values()):
        raise Refused(409, "Bu e-posta ile kayıtlı bir hesap var.")
    new = {"id": str(len(USERS) + 1), "full_name": name, "role": role, "grade_level": grade if role == "ogrenci" else "",
           "email": email, "password": password}
    USERS[new["id"]] = new
    return signed(new)


@route("POST", "/auth/login", signed_in=False)
def login(user, query, body):
    email, password = str(body.get("email", "")).strip().lower(), str(body.get("password", ""))
    found = next((u for u in USERS.values() if u["email"] == email and u["password"] == password), None)
    if found is None:
        raise Refused(401, "E-posta veya şifre hatalı.")
    if found["role"] != body.get("role"):
        raise Refused(403, "Bu hesap " + {"ogrenci": "öğrenci", "veli": "veli", "ogretmen": "öğretmen"}[found["role"]] + " girişinden açılır.")
    return signed(found)


LINKS = {}    # parent or teacher id -> ids of the linked students


@route("GET", "/parent/students")
def parent_students(user, query, body):
    return {"data": [public(USERS[s]) for s in sorted(LINKS.get(user["id"], ()))]}


@route("GET", "/parent/notifications")
def parent_notifications(user, query, body):
    return {"data": []}


# Stand-in: billing is not rebuilt here. Every account is unpaid, so access is never allowed.
@route("GET", "/billing/access")
def billing_access(user, query, body):
    return {"allowed": False, "expired": False, "packages_url": "/paketler"}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def answer(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_method(self, method):
        url = urlparse(self.path)
        found = ROUTES.get((method, url.path))
        if found is None:
            return self.answer(404, {"message": "Bulunamadı."})
        handler, needs_user = found
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}") if length else {}
        except ValueError:
            return self.answer(400, {"message": "Geçersiz istek."})
        token = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
        with LOCK:
            user = USERS.get(TOKENS.get(token, ""))
            if needs_user and user is None:
                return self.answer(401, {"message": "Oturumun sona erdi, yeniden giriş yap."})
            try:
                result = handler(user, {k: v[-1] for k, v in parse_qs(url.query).items()}, body)
            except Refused as refused:
                return self.answer(refused.status, {"message": str(refused)})
        if callable(result):
            return result(self)
        self.answer(200, result)

    def do_GET(self):
        self.handle_method("GET")

    def do_POST(self):
        self.handle_method("POST")


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("MIMETRO_PORT", "8765"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
