#!/usr/bin/env python3
"""Stand-in for the fixed internet hosts the app calls (one HTTPS server for all of them).

It answers, on 127.0.0.1, each path the app's code calls on: zh.wikipedia.org (search API),
music.163.com (song search, lyrics), api.openverse.org (photo search, thumbnails), wordpress.org and
pd.w.org (photo tags, photos, previews), cn.bing.com / www.bing.com / tse1.mm.bing.net (web and
image search pages, thumbnails), image.pollinations.ai (image generation), pc.woozooo.com (release folder
page) and api.open-meteo.com / geocoding-api.open-meteo.com (weather). Every answer is computed
from the request: searches answer entries built from their query, image paths a small PNG drawn
from the path, the release page a listing with a build newer than the app's versionName.
A Wikipedia search term starting with "→" is answered by a redirect to the mobile site, as a moved
or mirrored endpoint would answer. The host names reach it through stubs/hosts; stubs/start makes
the certificate and runs it (python3 stubs/internet.py --cert C --key K [--port 443] [--manifest M]).
"""
import argparse, datetime, hashlib, html, json, math, re, ssl, struct, sys, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

VERSION = "1.0"
TAGS = {}


def digest(*parts):
    return hashlib.sha256("|".join(str(p) for p in parts).encode()).digest()


def number(*parts, bits=31):
    return int.from_bytes(digest(*parts)[:8], "big") % (1 << bits)


def png(width, height, *seed):
    """A small RGB PNG with the request's aspect (longest side at most 96 px), coloured from seed."""
    scale = max(width, height, 1) / 96
    w, h = max(8, round(width / scale)), max(8, round(height / scale))
    r, g, b = digest(*seed)[:3]
    rows = b"".join(
        b"\x00" + bytes(v for x in range(w) for v in ((r + 2 * x) & 255, (g + 2 * y) & 255, (b + (x ^ y)) & 255))
        for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def one(q, key, default=""):
    return q.get(key, [default])[0]


def as_json(value):
    return 200, "application/json; charset=utf-8", json.dumps(value, ensure_ascii=False).encode()


def as_png(data):
    return 200, "image/png", data


# --- zh.wikipedia.org -------------------------------------------------------------------------

def wikipedia(req, q, m):
    term = one(q, "gsrsearch").strip()
    if term.startswith("→"):
        return 301, "text/html", b"", {"Location": "https://zh.m.wikipedia.org" + req.path}
    if not term or one(q, "action") != "query":
        return as_json({"error": {"code": "missingparam", "info": "The \"gsrsearch\" parameter must be set."}})
    limit = int(one(q, "gsrlimit", "10"))
    chars = int(one(q, "exchars", "1200"))
    titles = [term, f"{term}（消歧义）", f"{term}的历史", f"{term}文化", f"{term}列表"][:limit]
    pages = [{
        "pageid": number("wiki", title) + 1, "ns": 0, "title": title, "index": i + 1,
        "contentmodel": "wikitext", "pagelanguage": "zh",
        "fullurl": "https://zh.wikipedia.org/wiki/" + quote(title.replace(" ", "_")),
        "extract": f"{title}是与“{term}”相关的条目。本段导言由检索词生成，共有{len(title)}个字的标题。"[:chars],
    } for i, title in enumerate(titles)]
    return as_json({"batchcomplete": True, "query": {"pages": pages}} if pages else {"batchcomplete": True})


# --- music.163.com ----------------------------------------------------------------------------

def netease_search(req, q, m):
    words = one(q, "s").split()
    limit = int(one(q, "limit", "30"))
    song, artist = (words[0] if words else ""), (" ".join(words[1:]) or "未知歌手")
    names = [song, f"{song} (Live)", f"{song} (伴奏)", f"{song} Remix", f"{song} (翻唱)"]
    songs = [{
        "id": number("song", song, artist, i) + 1,
        "name": names[i % len(names)] + ("" if i < len(names) else f" {i}"),
        "artists": [{"id": number("artist", artist), "name": artist if i % 2 == 0 else f"{artist}乐队"}],
        "album": {"id": number("album", song), "name": f"{song} 专辑"},
        "duration": 180000 + number("len", song, i) % 120000,
    } for i in range(limit if song else 0)]
    return as_json({"result": {"songs": songs, "songCount": len(songs)}, "code": 200})


def netease_lyric(req, q, m):
    song = one(q, "id")
    lines = [f"[{t // 60:02d}:{t % 60:02d}.00]第{i + 1}句 · 歌曲 {song}" for i, t in enumerate(range(0, 200, 15))]
    return as_json({"lrc": {"version": 1, "lyric": "\n".join(lines) + "\n"}, "code": 200})


# --- api.openverse.org ------------------------------------------------------------------------

def openverse_search(req, q, m):
    term = one(q, "q")
    size = int(one(q, "page_size", "20"))
    licenses = one(q, "license", "by").split(",")
    results = []
    for i in range(size if term else 0):
        uid = str(uuid.UUID(bytes=digest("openverse", term, i)[:16], version=4))
        lic = licenses[i % len(licenses)]
        ver = "1.0" if lic in ("cc0", "pdm") else "4.0"
        path = {"cc0": "publicdomain/zero", "pdm": "publicdomain/mark"}.get(lic, f"licenses/{lic}")
        results.append({
            "id": uid, "title": f"{term} {i + 1}", "creator": f"photographer {i + 1}",
            "foreign_landing_url": f"https://www.flickr.com/photos/{number('owner', term, i)}",
            "url": f"https://api.openverse.org/v1/images/{uid}/thumb/",
            "license": lic, "license_version": ver, "license_url": f"https://creativecommons.org/{path}/{ver}/",
            "provider": "flickr", "source": "flickr", "category": one(q, "category", "photograph"),
            "mature": one(q, "mature") == "true", "thumbnail": f"https://api.openverse.org/v1/images/{uid}/thumb/",
        })
    return as_json({"result_count": len(results), "page_count": 1, "page_size": size, "page": 1, "results": results})


def openverse_thumb(req, q, m):
    return as_png(png(96, 64, "openverse", m.group(1)))


# --- wordpress.org / pd.w.org -----------------------------------------------------------------

def wordpress_tags(req, q, m):
    slug = one(q, "slug")
    if not re.fullmatch(r"[a-z0-9]+", slug):
        return as_json([])
    tag = number("tag", slug, bits=20) + 1
    TAGS[tag] = slug
    return as_json([{"id": tag, "slug": slug}])


def wordpress_photos(req, q, m):
    words = TAGS.get(int(one(q, "photo-tags", "0") or 0)) or one(q, "search")
    photos = []
    for i in range(int(one(q, "per_page", "10")) if words else 0):
        media = number("photo", words, i, bits=24) + 1
        base = f"https://pd.w.org/2024/05/photo{media}"
        caption = f"{words} photo {i + 1}"
        photos.append({
            "id": media, "link": f"https://wordpress.org/photos/photo/{digest(media).hex()[:10]}/",
            "photo-thumbnail-url": f"{base}-300x200.jpg",
            "_embedded": {
                "author": [{"id": i + 1, "name": f"Photographer {i + 1}"}],
                "wp:featuredmedia": [{
                    "id": media, "media_type": "image", "mime_type": "image/jpeg", "alt_text": caption,
                    "caption": {"rendered": f"<p>{html.escape(caption)}</p>\n"},
                    "media_details": {"width": 2048, "height": 1365, "sizes": {
                        "medium": {"source_url": f"{base}-300x200.jpg", "width": 300, "height": 200},
                        "medium_large": {"source_url": f"{base}-768x512.jpg", "width": 768, "height": 512},
                        "large": {"source_url": f"{base}-1024x683.jpg", "width": 1024, "height": 683},
                    }},
                }],
            },
        })
    return as_json(photos)


def wordpress_preview(req, q, m):
    return as_png(png(int(m.group(2)), int(m.group(3)), "wp", m.group(1)))


# --- cn.bing.com / www.bing.com / tse1.mm.bing.net --------------------------------------------

def bing_images(req, q, m):
    term = one(q, "q")
    items = []
    for i in range(int(one(q, "count", "35")) if term else 0):
        meta = {
            "cid": digest("bing", term, i).hex()[:8],
            "purl": f"https://commons.wikimedia.org/wiki/File:{quote(term.replace(' ', '_'))}_{i + 1}.jpg",
            "turl": f"https://tse1.mm.bing.net/th?id=OIP.{digest('thumb', term, i).hex()[:24]}&pid=Api",
            "t": f"{term} {i + 1}",
        }
        items.append(f'<li><a class="iusc" m="{html.escape(json.dumps(meta, ensure_ascii=False))}"'
                     f' href="/images/search?q={quote(term)}"></a></li>')
    page = f"<!DOCTYPE html><html><body><ul class=\"dgControl_list\">{''.join(items)}</ul></body></html>"
    return 200, "text/html; charset=utf-8", page.encode()


def bing_web(req, q, m):
    term = one(q, "q")
    items = "".join(
        f'<li class="b_algo"><h2><a href="https://{site}/{quote(term)}">{html.escape(term)} - {site}</a></h2>'
        f'<div class="b_caption"><p>关于“{html.escape(term)}”的第{i + 1}条网页摘要，来自 {site}。</p></div></li>'
        for i, site in enumerate(["zhuanlan.zhihu.com", "www.douban.com", "baike.baidu.com", "news.sina.com.cn"]) if term)
    page = f"<!DOCTYPE html><html><body><ol id=\"b_results\">{items}</ol></body></html>"
    return 200, "text/html; charset=utf-8", page.encode()


def bing_thumb(req, q, m):
    return as_png(png(int(one(q, "w", "96")), int(one(q, "h", "64")), "bing", one(q, "id")))


# --- image.pollinations.ai --------------------------------------------------------------------

def pollinations(req, q, m):
    return as_png(png(int(one(q, "width", "1024")), int(one(q, "height", "1024")),
                      unquote(m.group(1)), one(q, "seed")))


# --- pc.woozooo.com ---------------------------------------------------------------------------

def releases(req, q, m):
    parts = [int(p) for p in re.findall(r"\d+", VERSION)] or [1, 0]
    newer = ".".join(str(p) for p in parts[:-1] + [parts[-1] + 1])
    today = datetime.date.today()
    rows = [(f"Cleos-v{newer}.apk", today, "24.1 M"), (f"Cleos-v{VERSION}.apk", today - datetime.timedelta(days=30), "23.8 M")]
    body = "".join(f"<tr><td class=\"f_name\">{n}</td><td>{d.isoformat()}</td><td>{s}</td></tr>" for n, d, s in rows)
    page = f"<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Cleos</title></head><body><table>{body}</table></body></html>"
    return 200, "text/html; charset=utf-8", page.encode()


# --- api.open-meteo.com / geocoding-api.open-meteo.com ----------------------------------------

def geocode(req, q, m):
    name = one(q, "name").strip()
    if not name:
        return as_json({"generationtime_ms": 0.1})
    cjk = any(ord(c) > 0x2e80 for c in name)
    lat = (20 + number("lat", name) % 2500 / 100) if cjk else (number("lat", name) % 12000 / 100 - 50)
    lon = (100 + number("lon", name) % 2500 / 100) if cjk else (number("lon", name) % 36000 / 100 - 180)
    place = {"id": number("place", name), "name": name, "latitude": round(lat, 4), "longitude": round(lon, 4),
             "country": "中国" if cjk else "Country", "country_code": "CN" if cjk else "XX",
             "admin1": f"{name}所在省" if cjk else "Region", "timezone": "Asia/Shanghai" if cjk else "GMT"}
    return as_json({"results": [place][:int(one(q, "count", "10"))], "generationtime_ms": 0.2})


CODES = [0, 1, 2, 3, 45, 51, 61, 63, 71, 80, 95]


def weather_value(name, lat, lon, moment):
    seed = (name, round(lat, 2), round(lon, 2), moment)
    base = 28 - abs(lat) * 0.45 + number("t", *seed[1:]) % 60 / 10
    return {
        "weather_code": CODES[number("code", *seed[1:]) % len(CODES)],
        "temperature_2m": round(base, 1), "apparent_temperature": round(base - 1.5, 1),
        "temperature_2m_max": round(base + 4, 1), "temperature_2m_min": round(base - 4, 1),
        "relative_humidity_2m": 40 + number(*seed) % 55, "cloud_cover": number(*seed) % 101,
        "precipitation": round(number(*seed) % 40 / 10 if number("wet", *seed) % 3 == 0 else 0.0, 1),
        "precipitation_probability_max": number(*seed) % 101, "wind_speed_10m": round(number(*seed) % 300 / 10, 1),
        "is_day": 1 if 6 <= int(moment[11:13] or 12) < 18 else 0,
    }.get(name, 0)


def forecast(req, q, m):
    lat, lon = float(one(q, "latitude", "0")), float(one(q, "longitude", "0"))
    offset = datetime.timedelta(hours=8 if one(q, "timezone", "GMT") in ("auto", "Asia/Shanghai") else 0)
    now = (datetime.datetime.now(datetime.timezone.utc) + offset).replace(second=0, microsecond=0, tzinfo=None)
    answer = {"latitude": lat, "longitude": lon, "timezone": "Asia/Shanghai" if offset else "GMT",
              "utc_offset_seconds": int(offset.total_seconds()), "generationtime_ms": 0.3}
    current = [v for v in one(q, "current").split(",") if v]
    if current:
        answer["current"] = {"time": now.strftime("%Y-%m-%dT%H:%M"), "interval": 900,
                             **{v: weather_value(v, lat, lon, now.strftime("%Y-%m-%dT%H")) for v in current}}
    daily = [v for v in one(q, "daily").split(",") if v]
    if daily:
        days = [(now.date() + datetime.timedelta(days=i)).isoformat() for i in range(int(one(q, "forecast_days", "7")))]
        answer["daily"] = {"time": days, **{v: [weather_value(v, lat, lon, d) for d in days] for v in daily}}
    return as_json(answer)


ROUTES = [
    ("zh.wikipedia.org", r"/w/api\.php", wikipedia),
    ("music.163.com", r"/api/search/get/web", netease_search),
    ("music.163.com", r"/api/song/lyric", netease_lyric),
    ("api.openverse.org", r"/v1/images/", openverse_search),
    ("api.openverse.org", r"/v1/images/([0-9a-f-]{36})/thumb/", openverse_thumb),
    ("wordpress.org", r"/photos/wp-json/wp/v2/photo-tags", wordpress_tags),
    ("wordpress.org", r"/photos/wp-json/wp/v2/photos", wordpress_photos),
    ("pd.w.org", r"/\d{4}/\d{2}/(.+)-(\d+)x(\d+)\.\w+", wordpress_preview),
    ("cn.bing.com", r"/images/async", bing_images),
    ("www.bing.com", r"/images/async", bing_images),
    ("cn.bing.com", r"/search", bing_web),
    ("www.bing.com", r"/search", bing_web),
    ("tse1.mm.bing.net", r"/th", bing_thumb),
    ("image.pollinations.ai", r"/prompt/(.+)", pollinations),
    ("pc.woozooo.com", r"/mydisk\.php", releases),
    ("geocoding-api.open-meteo.com", r"/v1/search", geocode),
    ("api.open-meteo.com", r"/v1/forecast", forecast),
]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urlsplit(self.path)
        query = parse_qs(url.query, keep_blank_values=True)
        answer = 404, "text/plain", f"no such path on the stand-in: {host}{url.path}\n".encode()
        for name, pattern, route in ROUTES:
            match = re.fullmatch(pattern, url.path)
            if name == host and match:
                try:
                    answer = route(self, query, match)
                except (ValueError, KeyError) as e:
                    answer = 400, "text/plain", f"bad request: {e}\n".encode()
                break
        status, kind, body, *extra = answer
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for key, value in (extra[0] if extra else {}).items():
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write(f"{self.headers.get('Host', '-')} {fmt % args}\n")


def main():
    global VERSION
    parser = argparse.ArgumentParser()
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--manifest", help="AndroidManifest.xml whose android:versionName the release page outdoes")
    args = parser.parse_args()
    if args.manifest:
        found = re.search(r'android:versionName="([^"]+)"', open(args.manifest, encoding="utf-8").read())
        VERSION = found.group(1) if found else VERSION
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.daemon_threads = True
    server.serve_forever()


if __name__ == "__main__":
    main()
