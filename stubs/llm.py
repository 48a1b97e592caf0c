#!/usr/bin/env python3
"""Stand-in for an OpenAI-compatible model service and a user's MCP server (plain HTTP, Python 3 stdlib).

The real language model can't be had here, so this server answers from the request it gets:
  GET  /v1/models                  the model ids it serves
  GET  /v1/voices                  a few voices ({"voices": [{"voice_id", "name"}]}) for the speech service's list
  POST /v1/chat/completions        streamed as SSE ("stream": true) or one JSON reply; the reply is a
                                   line built from the last user message, with reasoning_content (unless
                                   thinking is switched off) and usage; when the last user message names
                                   one of the offered tools, the reply calls that tool, the longest
                                   name winning (arguments built from its schema and the message:
                                   key=value for a declared property, an enum value the message names,
                                   the words after the tool's name for a required string); when it names an English word and
                                   open_tools is offered, it first opens every group open_tools lists;
                                   after a tool result it answers with a line built from that result; when a
                                   message asks for JSON of a given form ("JSON：{...}" or "JSON 对象 {...}"), the reply is that form
                                   with its text fields set to the line
  POST /v1/images/generations      a PNG (b64_json) of the asked size, coloured from the prompt
  POST /v1/audio/speech            a WAV (16 kHz mono, whatever format was asked) with one short tone per
                                   character of "input", pitched from the character
  POST /v1/audio/transcriptions    multipart with a WAV "file": a line saying how long the speech in it was
  POST /mcp                        a minimal MCP server (JSON-RPC) with one tool, count_characters
Every request to /v1 needs "Authorization: Bearer <key>". Paths without /v1 answer 404.
Run: python3 stubs/llm.py [--port 8787] (or CLEOS_LLM_PORT); it listens on 127.0.0.1 only.
"""
import argparse, base64, hashlib, json, math, os, re, struct, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MODELS = ["stand-in-chat", "stand-in-vision"]
VOICES = [("stand-in-warm", "温和"), ("stand-in-bright", "清亮"), ("stand-in-deep", "低沉")]


def png(width, height, seed):
    """A small RGB PNG with the asked aspect (longest side at most 64 px), coloured from seed."""
    scale = max(width, height, 1) / 64
    w, h = max(8, round(width / scale)), max(8, round(height / scale))
    r, g, b = hashlib.sha256(seed.encode()).digest()[:3]
    rows = b"".join(b"\x00" + bytes(v for x in range(w) for v in ((r + 3 * x) & 255, (g + 3 * y) & 255, b)) for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def wav(text):
    """16 kHz mono 16-bit WAV: 80 ms of tone per character (pitch from the character), 20 ms apart."""
    rate, frames = 16000, bytearray()
    for ch in text:
        freq = 200 + (ord(ch) * 37) % 600
        frames += b"".join(struct.pack("<h", int(6000 * math.sin(2 * math.pi * freq * i / rate))) for i in range(rate * 80 // 1000))
        frames += b"\x00\x00" * (rate * 20 // 1000)
    return (b"RIFF" + struct.pack("<I", 36 + len(frames)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
            + b"data" + struct.pack("<I", len(frames)) + bytes(frames))


def heard(form, kind):
    """What the uploaded WAV holds: its length and how much of it is louder than a whisper."""
    boundary = kind.split("boundary=")[-1].strip('"').encode()
    data = next((part.split(b"\r\n\r\n", 1)[1].rsplit(b"\r\n", 1)[0] for part in form.split(b"--" + boundary)
                 if b'name="file"' in part.split(b"\r\n\r\n", 1)[0]), b"")
    samples = struct.unpack("<%dh" % ((len(data) - 44) // 2), data[44:44 + (len(data) - 44) // 2 * 2]) if len(data) > 44 else ()
    loud = sum(1 for v in samples if abs(v) > 500)
    return "我说了%.1f秒的话，其中%.1f秒有声音。" % (len(samples) / 16000, loud / 16000)


def text_of(content):
    if isinstance(content, list):
        return "".join(p.get("text", "") for p in content if isinstance(p, dict) and p.get("type") == "text")
    return content if isinstance(content, str) else ""


def named(value, text):
    """Whether text names value as a word of its own ("add" in "todo add" or "add_todo", not in "address")."""
    return re.search(r"(?<![A-Za-z])" + re.escape(str(value)) + r"(?![A-Za-z])", text) is not None


def glossed(tool, values, words):
    """The value whose gloss in the tool's description ("lyrics 看歌词") shares most two-character runs with words."""
    description = tool.get("function", {}).get("description", "")
    pairs = {words[i:i + 2] for i in range(len(words) - 1)}

    def score(value):
        gloss = re.search(r"(?<![A-Za-z_])" + re.escape(value) + r"[\s：:]*([\u4e00-\u9fff]+)", description)
        return sum(1 for i in range(len(gloss.group(1)) - 1) if gloss.group(1)[i:i + 2] in pairs) if gloss else 0
    best = max(values, key=score)
    return best if score(best) else None


def arguments_for(tool, said):
    """Arguments for tool from its schema and the message: "key=value" for a declared property; an enum value
    the message names (for a required one else the value its gloss in the description shares, else the first);
    for a string that is required (or "必填" for a chosen value) the words after the tool's name, else the
    message; 1; true when the words after the tool's name say true, else false."""
    function = tool.get("function", {})
    params = function.get("parameters", {}) or {}
    props = params.get("properties", {}) or {}
    required = params.get("required", []) or []
    pair = r"(?<![A-Za-z_])(%s)=(\S+)" % "|".join(map(re.escape, props)) if props else "$^"
    given = {k: int(v) if props[k].get("type") == "integer" and v.isdigit() else v == "true" if props[k].get("type") == "boolean"
             else v for k, v in re.findall(pair, said)}
    said = re.sub(pair, " ", said)
    rest = said.split(function.get("name", ""), 1)[-1]
    args = {}
    for key, prop in props.items():
        if key in given:
            continue
        values = [v for v in prop.get("enum") or [] if isinstance(v, str)]
        value = next((v for v in values if named(v, said.replace(function.get("name", ""), " "))), None)
        if value is None and values and key in required:
            value = glossed(tool, values, rest) or values[0]
        if value is not None:
            args[key] = value
    words = rest
    for value in args.values():
        words = re.sub(r"(?<![A-Za-z])" + re.escape(value) + r"(?![A-Za-z])", " ", words, count=1)
    words = words.strip(" \t\n_：:，,。") or said[:100]
    args.update(given)
    for key, prop in props.items():
        # "add 必填 / update 可选：…": required when a chosen value stands before 必填 outside a 可选 part
        head = prop.get("description", "").split("必填")
        needed = len(head) > 1 and any(named(v, part) for part in head[0].split("/") if "可选" not in part
                                       for v in args.values())
        if key in args or not (key in required or needed):
            continue
        if prop.get("type") == "integer" or prop.get("type") == "number":
            args[key] = 1
        elif prop.get("type") == "boolean":
            args[key] = named("true", rest)
        elif prop.get("type") != "array" and prop.get("type") != "object":
            args[key] = words[:100]
    return args


def call_for(tool, said, thinking, args):
    name = tool["function"]["name"]
    call = {"id": "call_" + hashlib.sha1((name + said).encode()).hexdigest()[:12], "type": "function",
            "function": {"name": name, "arguments": json.dumps(args, ensure_ascii=False)}}
    return ("要用 " + name + "。" if thinking else None), "", [call]


def reply_for(body):
    """(reasoning, text, tool_calls) built from the request."""
    messages = body.get("messages", [])
    last = messages[-1] if messages else {}
    thinking = (body.get("thinking") or {}).get("type") != "disabled"
    said = next((text_of(m.get("content")) for m in reversed(messages) if m.get("role") == "user"), "")
    called = next((m.get("tool_calls") or [] for m in reversed(messages) if m.get("role") == "assistant"), [])
    opened = any(c.get("function", {}).get("name") == "open_tools" for c in called)
    if last.get("role") == "tool" and not opened:
        result = text_of(last.get("content"))
        return ("看到了工具结果。" if thinking else None), "工具回来了：" + result[:200], []
    tools = body.get("tools", []) or []
    facade = next((t for t in tools if t.get("function", {}).get("name") == "open_tools"), None)
    # The offered tool the message names, the longest name winning ("recall_memory" over "memory").
    tool = max((t for t in tools if t.get("function", {}).get("name", "") not in ("", "open_tools")
                and t["function"]["name"] in said), key=lambda t: len(t["function"]["name"]), default=None)
    if tool:
        name = tool["function"]["name"]
        word = re.search(r"[A-Za-z_]*" + re.escape(name) + r"[A-Za-z_]*", said).group()
        if word == name or not facade or opened:
            return call_for(tool, said, thinking, arguments_for(tool, said))
    # A tool named in the message may sit in a folded group: open every group open_tools offers.
    if facade and not opened and re.search(r"[A-Za-z_]{3,}", said):
        domains = facade["function"]["parameters"]["properties"]["domains"]["items"]["enum"]
        return call_for(facade, said, thinking, {"domains": domains})
    line = said.strip().splitlines()[0] if said.strip() else "……"
    text = "听到你说「" + line + "」了。"
    system = next((text_of(m.get("content")) for m in messages if m.get("role") == "system"), "")
    for asked in (said, system):
        form, chosen = form_in(asked)
        if form is not None:
            # asked for JSON of a given form: that form, its text fields filled with the reply line
            try:
                items = json.loads(said)
            except ValueError:
                items = []
            text = json.dumps(filled(form, "", "听到你说「" + line[:100] + "」了。", chosen, items if isinstance(items, list) else []),
                              ensure_ascii=False)
            break
    return ("对方说了「" + line[:60] + "」。" if thinking else None), text, []


def form_in(asked):
    """The JSON form asked for ("JSON：{...}", "JSON 对象 {...}"), read leniently, and the values picked from
    alternatives: "a"或"b" is a, a bare word (现有编号) a blank (null); (None, set()) when there is none."""
    asks = list(re.finditer(r"JSON(?:：| 对象 )\{", asked))
    if not asks:
        return None, set()
    start, depth = asks[-1].end() - 1, 0
    for token in re.finditer(r'"(?:[^"\\]|\\.)*"|[{}]', asked[start:]):
        depth += {"{": 1, "}": -1}.get(token.group(), 0)
        if depth == 0:
            break
    parts, out, chosen, skip = re.split(r'("(?:[^"\\]|\\.)*")', asked[start:start + token.end()]), [], set(), False
    for i, part in enumerate(parts):
        if i % 2:
            out += [] if skip else [part]
            skip = False
        elif 0 < i < len(parts) - 1 and re.fullmatch(r"\s*(?:或|or|\|)\s*", part):
            skip = True
            chosen.add(json.loads(out[-1]))
        else:
            out.append(re.sub(r"[^\s{}\[\]:,]+", lambda w: w.group() if re.fullmatch(r"-?\d+(?:\.\d+)?|true|false|null", w.group())
                              else "null", part))
    try:
        return json.loads("".join(out)), chosen
    except ValueError:
        return None, set()


def filled(value, key, text, chosen, items):
    """The form with its text fields set to text (values picked from alternatives stay); a list of blanks under
    key ("ids") takes that field ("id") of the two items of the request's own JSON list that agree most."""
    if isinstance(value, dict):
        return {k: filled(v, k, text, chosen, items) for k, v in value.items()}
    if isinstance(value, list) and value and all(v is None for v in value):
        field = key[:-1] if key.endswith("s") else key
        rows = [o for o in items if isinstance(o, dict) and field in o]
        pairs = [(a, b) for n, a in enumerate(rows) for b in rows[n + 1:]]
        best = max(pairs, key=lambda p: sum(1 for k in p[0] if k != field and p[1].get(k) == p[0][k]), default=rows)
        return [o[field] for o in best]
    if isinstance(value, list):
        return [filled(v, key, text, chosen, items) for v in value]
    return value if not isinstance(value, str) or value in chosen else text


def usage_for(body, reasoning, text, calls):
    prompt = sum(len(text_of(m.get("content"))) for m in body.get("messages", [])) // 2 + 1
    completion = len(text) + len(reasoning or "") + sum(len(c["function"]["arguments"]) for c in calls) + 1
    return {"prompt_tokens": prompt, "completion_tokens": completion, "total_tokens": prompt + completion,
            "completion_tokens_details": {"reasoning_tokens": len(reasoning or "")}}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def send(self, code, obj, kind="application/json"):
        data = obj if isinstance(obj, bytes) else json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        if self.headers.get("Authorization", "").startswith("Bearer ") and len(self.headers["Authorization"]) > 7:
            return True
        self.send(401, {"error": {"message": "missing API key", "type": "invalid_request_error"}})
        return False

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.headers.get("Content-Type", "").startswith("multipart/"):
            return raw
        return json.loads(raw or b"{}")

    def do_GET(self):
        path = self.path.rstrip("/")
        if path not in ("/v1/models", "/v1/voices"):
            return self.send(404, {"error": {"message": "not found: " + self.path}})
        if not self.authorized():
            return
        if path.endswith("voices"):
            return self.send(200, {"voices": [{"voice_id": v, "name": n} for v, n in VOICES]})
        self.send(200, {"object": "list", "data": [{"id": m, "object": "model"} for m in MODELS]})

    def do_POST(self):
        path = self.path.rstrip("/")
        body = self.body()  # read first, so a kept-alive connection is left at the next request
        if path == "/mcp":
            return self.mcp(body)
        if path not in ("/v1/chat/completions", "/v1/images/generations", "/v1/audio/speech", "/v1/audio/transcriptions"):
            return self.send(404, {"error": {"message": "not found: " + self.path}})
        if not self.authorized():
            return
        if path.endswith("speech"):
            return self.send(200, wav(body.get("input", "")), "audio/wav")
        if path.endswith("transcriptions"):
            return self.send(200, {"text": heard(body, self.headers.get("Content-Type", ""))})
        if path.endswith("generations"):
            w, h = (int(v) for v in str(body.get("size", "512x512")).split("x"))
            data = base64.b64encode(png(w, h, body.get("prompt", ""))).decode()
            return self.send(200, {"created": 0, "data": [{"b64_json": data, "revised_prompt": body.get("prompt", "")}]})
        if body.get("model") not in MODELS:
            return self.send(404, {"error": {"message": "model not found: %s" % body.get("model"), "code": "model_not_found"}})
        reasoning, text, calls = reply_for(body)
        usage = usage_for(body, reasoning, text, calls)
        finish = "tool_calls" if calls else "stop"
        if not body.get("stream"):
            message = {"role": "assistant", "content": text}
            if reasoning:
                message["reasoning_content"] = reasoning
            if calls:
                message["tool_calls"] = calls
            return self.send(200, {"id": "chatcmpl-stand-in", "object": "chat.completion", "model": body["model"],
                                   "choices": [{"index": 0, "message": message, "finish_reason": finish}], "usage": usage})
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Connection", "close")
        self.end_headers()

        def event(delta, finish_reason=None, **extra):
            obj = {"id": "chatcmpl-stand-in", "object": "chat.completion.chunk", "model": body["model"],
                   "choices": [{"index": 0, "delta": delta, "finish_reason": finish_reason}]}
            obj.update(extra)
            self.wfile.write(("data: " + json.dumps(obj, ensure_ascii=False) + "\n\n").encode())
            self.wfile.flush()

        if reasoning:
            event({"role": "assistant", "reasoning_content": reasoning})
        for i in range(0, len(text), 4):
            event({"content": text[i:i + 4]})
        for n, c in enumerate(calls):
            args = c["function"]["arguments"]
            half = len(args) // 2
            event({"tool_calls": [{"index": n, "id": c["id"], "type": "function", "function": {"name": c["function"]["name"], "arguments": args[:half]}}]})
            event({"tool_calls": [{"index": n, "function": {"arguments": args[half:]}}]})
        event({}, finish)
        if (body.get("stream_options") or {}).get("include_usage"):
            self.wfile.write(("data: " + json.dumps({"id": "chatcmpl-stand-in", "choices": [], "usage": usage}) + "\n\n").encode())
        self.wfile.write(b"data: [DONE]\n\n")
        self.wfile.flush()
        self.close_connection = True

    def mcp(self, req):
        method, rid = req.get("method"), req.get("id")
        if rid is None:
            return self.send(202, b"", "text/plain")
        if method == "initialize":
            result = {"protocolVersion": req.get("params", {}).get("protocolVersion", "2025-03-26"),
                      "capabilities": {"tools": {}}, "serverInfo": {"name": "stand-in-mcp", "version": "1"}}
        elif method == "tools/list":
            result = {"tools": [{"name": "count_characters", "description": "Counts the characters of a text.",
                                 "inputSchema": {"type": "object", "properties": {"text": {"type": "string"}}, "required": ["text"]}}]}
        elif method == "tools/call" and req.get("params", {}).get("name") == "count_characters":
            text = str(req["params"].get("arguments", {}).get("text", ""))
            result = {"content": [{"type": "text", "text": "%d characters" % len(text)}], "isError": False}
        else:
            return self.send(200, {"jsonrpc": "2.0", "id": rid, "error": {"code": -32601, "message": "unknown method %s" % method}})
        self.send(200, {"jsonrpc": "2.0", "id": rid, "result": result})


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=int(os.environ.get("CLEOS_LLM_PORT", "8787")))
    port = parser.parse_args().port
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
