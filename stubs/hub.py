#!/usr/bin/env python3
"""Stand-in for the subscription hub (a sign-in and billing service; plain HTTP, Python 3 stdlib).

The real hub can't be reached here. This one signs in by e-mail code but never sells anything:
  POST /app/auth/send-code   {"email"}                        remembers a 6-digit code built from the e-mail
  POST /app/auth/verify      {"email","code","deviceId",...}  the right code gives a token and a bootstrap
                                                              with no active plan (unpaid); a wrong one 400
  GET  /app/bootstrap        Bearer token                     the same unpaid bootstrap; an unknown token 401
  POST /app/redeem           Bearer token, {"code"}           always refused (402): no card is ever valid here
Run: python3 stubs/hub.py [--port 8791] (or CLEOS_HUB_PORT); it listens on 127.0.0.1 only.
"""
import argparse, hashlib, json, os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

codes, tokens = {}, {}


def code_for(email):
    return str(int(hashlib.sha256(email.encode()).hexdigest(), 16) % 1000000).zfill(6)


def bootstrap(email):
    return {"plan": {"active": False}, "chatModels": [], "relayBaseUrl": "", "userApiKey": "",
            "email": email}


class Hub(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        try:
            return json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            return {}

    def user(self):
        auth = self.headers.get("Authorization", "")
        return tokens.get(auth[7:]) if auth.startswith("Bearer ") else None

    def do_GET(self):
        if self.path != "/app/bootstrap":
            return self.answer(404, {"error": "not found"})
        email = self.user()
        if email is None:
            return self.answer(401, {"error": "请先登录"})
        self.answer(200, bootstrap(email))

    def do_POST(self):
        req = self.body()
        if self.path == "/app/auth/send-code":
            email = str(req.get("email", "")).strip().lower()
            if "@" not in email:
                return self.answer(400, {"error": "邮箱格式不对"})
            codes[email] = code_for(email)
            return self.answer(200, {"ok": True})
        if self.path == "/app/auth/verify":
            email = str(req.get("email", "")).strip().lower()
            if codes.get(email) is None or str(req.get("code", "")).strip() != codes[email]:
                return self.answer(400, {"error": "验证码不对"})
            token = hashlib.sha256((email + str(req.get("deviceId", ""))).encode()).hexdigest()
            tokens[token] = email
            return self.answer(200, {"token": token, "bootstrap": bootstrap(email)})
        if self.path == "/app/redeem":
            if self.user() is None:
                return self.answer(401, {"error": "请先登录"})
            return self.answer(402, {"error": "卡密无效"})
        self.answer(404, {"error": "not found"})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=int(os.environ.get("CLEOS_HUB_PORT", "8791")))
    ThreadingHTTPServer(("127.0.0.1", p.parse_args().port), Hub).serve_forever()
