#!/usr/bin/env python3
"""Gateway stand-in: a stand-in of the app's web gateway for local runs and tests, NOT the real service.

It answers <BaseUrl>/gateway.php the way app.checklist.api.CheckinClient reads it, from its data file
(gateway-data.json) and from the state of earlier requests, kept in memory only. Images named in the
data are served as small placeholder PNGs it draws itself under /files/NAME.png.

    python3 stubs/gateway/gateway.py [--port 8765] [--data FILE] [--base-url URL]
    (or GATEWAY_PORT, GATEWAY_DATA, GATEWAY_BASE_URL); it listens on 127.0.0.1 only.

Operator URLs: /admin/approve?uid=N approves pending device N, /admin/state dumps the state as JSON,
/admin/reset clears it.
"""
import argparse
import base64
import copy
import email.utils
import json
import os
import re
import secrets
import struct
import sys
import threading
import zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATE_FORMAT = "%Y-%m-%d %H:%M:%S"  # WebsiteConnector.dateFormat, UTC
SIDES = ("back", "front", "left", "right", "top")
LOCK = threading.Lock()
DATA = {}
DATA_MTIME = 0
BASE_URL = None
STATE = {}
PNG_CACHE = {}


class GatewayError(Exception):
    def __init__(self, message, auth_error=False, result=None):
        super().__init__(message)
        self.auth_error = auth_error
        self.result = result


def reset_state():
    STATE.clear()
    STATE.update(devices={}, sessions={}, submissions={}, latest={}, mails=[], contact_requests=[])


def now():
    return datetime.now(timezone.utc).strftime(DATE_FORMAT)


def plate_key(plate):
    return re.sub(r"[^0-9A-Z]", "", (plate or "").upper())


def find_vehicle(plate):
    for v in DATA["vehicles"]:
        if plate and plate_key(v["license_plate"]) == plate_key(plate):
            return v
    raise GatewayError("Unknown vehicle: %s" % plate)


def open_orders(plate):
    for key, orders in DATA["work_orders"].items():
        if plate_key(key) == plate_key(plate):
            return [dict(o, license_plate=key) for o in orders]
    return []


def files_url(name, base):
    return name if not name or name.startswith(("http://", "https://")) else "%s/files/%s" % (base, name)


def with_urls(obj, base):
    """Copy of obj in which every "..._url" value names a file of this server."""
    if isinstance(obj, dict):
        return {k: files_url(v, base) if k.endswith("_url") and isinstance(v, str) else with_urls(v, base)
                for k, v in obj.items()}
    if isinstance(obj, list):
        return [with_urls(v, base) for v in obj]
    return obj


def vehicle_json(v, base):
    vt = dict(DATA["vehicle_types"][v["vehicle_type"]], uid=v["vehicle_type"])
    return with_urls(dict(v, vehicle_type=vt), base)


def user_udids(user):
    approved = [d["udid"] for d in STATE["devices"].values() if d["approved"] and d["user_uid"] == user["user_uid"]]
    return set(user.get("devices", [])) | set(approved)


def manager(password):
    m = DATA["base_managers"].get(password or "")
    if m is None:
        raise GatewayError("Wrong password")
    return m


def session(p):
    s = STATE["sessions"].get(p.get("token", ""))
    if s is None:
        raise GatewayError("Session expired, please sign in again", auth_error=True)
    return s


def submission(p, s):
    sub = STATE["submissions"].get(p.get("submission_id", ""))
    if sub is None or sub["token"] != s["token"]:
        raise GatewayError("Unknown submission")
    return sub


# ---- commands ------------------------------------------------------------------------------------

def cmd_auth(p, base):
    if "password" in p:
        m = manager(p["password"])
        return {"base_manager": dict(m), "vehicle": [vehicle_json(v, base) for v in DATA["vehicles"]]}
    user = DATA["users"].get(p.get("identifier", ""))
    if user is None:
        raise GatewayError("Unknown company code")
    if p.get("udid") not in user_udids(user):
        raise GatewayError("This device is not registered", auth_error=True, result={"user_uid": user["user_uid"]})
    keys = ("appname", "app_image_url", "app_plate_insertion", "last_modified")
    return {"user_uid": user["user_uid"], "user": with_urls({k: user.get(k) for k in keys}, base)}


def cmd_register(p, base):
    if not any(u["user_uid"] == p.get("uuid") for u in DATA["users"].values()):
        raise GatewayError("Unknown user")
    if not p.get("udid"):
        raise GatewayError("Missing udid")
    uid = str(len(STATE["devices"]) + 1)
    STATE["devices"][uid] = {"uid": uid, "udid": p["udid"], "model": p.get("model", ""), "user_uid": p["uuid"],
                             "approved": False, "created": now()}
    return {"user_device": {"uid": uid, "model": p.get("model", "")}}


def cmd_register_check(p, base):
    dev = STATE["devices"].get(str(int(p["uid"])) if p.get("uid", "").isdigit() else "")
    if dev is None:
        raise GatewayError("Unknown device")
    return {"user_device": dict(dev)} if dev["approved"] else {"uid": dev["uid"], "approved": False}


def cmd_bases(p, base):
    return {"bases": [dict(b) for b in DATA["bases"]]}


def cmd_operation(p, base):
    v = find_vehicle(p.get("license_plate"))
    orders = open_orders(v["license_plate"])
    if not orders:
        raise GatewayError("No open work order for %s" % v["license_plate"])
    return orders[0]


def prev_notes(item, phase):
    # In a check-out the app writes checkin_notes, otherwise checkout_notes (ChecklistActivity).
    first, second = ("checkin_notes", "checkout_notes") if phase == "checkout" else ("checkout_notes", "checkin_notes")
    return item.get(first) or item.get(second)


def build_checklist(v, s, base):
    tpl = dict(DATA["checklist"], **DATA["templates"][v["vehicle_type"]])
    last = STATE["latest"].get(v["uid"])
    prev_items = {}
    if last:
        for c in last["checklist"].get("categories") or []:
            for g in c.get("groups") or []:
                for it in g.get("items") or []:
                    prev_items[it.get("uid")] = it
    categories = copy.deepcopy(tpl["categories"])
    for c in categories:
        for g in c["groups"]:
            for it in g["items"]:
                prev = prev_items.get(it["uid"])
                if prev is not None:
                    it["checkout_value"] = int(prev.get("value") or 0)
                    it["checkout_notes"] = prev_notes(prev, last["phase"])
    markers = {side: [] for side in SIDES}
    if last:
        for side in SIDES:
            for m in (last["checklist"].get("damage_sheet_items") or {}).get(side) or []:
                markers[side].append({k: m.get(k) for k in
                                      ("uid", "damage_sheet_item_type_id", "pos_x", "pos_y", "scale", "description")})
    order = next((o for o in open_orders(v["license_plate"]) if o["uid"] == s["client_reservation_id"]), {})
    contract = {k: s.get(k) or order.get(w) for k, w in
                (("contract_no", "contract_no"), ("contract_name", "client_name"), ("contract_email", "client_email"))}
    if s["phase"] == "checkin" and last and last["phase"] == "checkout":
        contract = {k: contract[k] or last["checklist"].get(k) for k in contract}
    out = {k: tpl[k] for k in ("image_quality", "max_image_no", "max_image_size", "numeric_values_descending",
                               "request_pin_to_close", "text_terms", "text_terms_translation", "text_privacy",
                               "text_privacy_translation", "damage_report_terms", "damage_report_terms_translation",
                               "damage_sheet_item_types", "damage_report_classes")}
    out.update(contract)
    out.update(vehicle=vehicle_json(v, base), base_id=s["base_id"], categories=categories, damage_sheet_items=markers,
               photo_names={k: files_url(n, base) for k, n in tpl["photo_names"].items()},
               driver_name=order.get("driver_name"), operation_no=order.get("operation_no"),
               email=order.get("client_email") or contract["contract_email"])
    if s["phase"] == "checkout":
        out.update(checkout_operation=s["operation"], checkout_date=s["date"])
    else:
        out["checkin_date"] = s["date"]
        if last and last["phase"] == "checkout":
            out.update(checkout_operation=last["operation"], checkout_date=last["date"])
    return with_urls(out, base)


def cmd_checkinout(p, base):
    m = manager(p.get("password"))
    v = find_vehicle(p.get("license_plate"))
    if not any(b["uid"] == p.get("base_id") for b in DATA["bases"]):
        raise GatewayError("Unknown base")
    try:
        date = datetime.strptime(p.get("date", ""), DATE_FORMAT).strftime(DATE_FORMAT)
    except ValueError:
        date = now()
    s = {"token": secrets.token_hex(16), "phase": p["cmd"], "vehicle_uid": v["uid"], "license_plate": v["license_plate"],
         "manager_uid": m["uid"], "udid": p.get("udid"), "base_id": p["base_id"], "operation": p.get("operation"),
         "date": date, "vehicle_present": p.get("vehicle_present") == "1",
         "client_reservation_id": p.get("client_reservation_id"),
         "contract_no": p.get("contract_no"), "contract_name": p.get("contract_name"),
         "contract_email": p.get("contract_email")}
    checklist = build_checklist(v, s, base)
    STATE["sessions"][s["token"]] = s
    return {"session_token": s["token"], "checklist": checklist}


def cmd_submission(p, base):
    s = session(p)
    if p["cmd"] != s["phase"] + "_submission":
        raise GatewayError("This session is a %s" % s["phase"])
    if p.get("vehicle_id") != s["vehicle_uid"]:
        raise GatewayError("Vehicle does not match the session")
    if not p.get("checklist_size", "").isdigit() or int(p["checklist_size"]) <= 0:
        raise GatewayError("Invalid checklist_size")
    sid = str(len(STATE["submissions"]) + 1)
    STATE["submissions"][sid] = {"submission_id": sid, "token": s["token"], "vehicle_uid": s["vehicle_uid"],
                                 "size": int(p["checklist_size"]), "data": bytearray(), "chunks": 0, "done": False}
    return {"submission_id": sid}


def cmd_checklist_upload(p, base):
    s = session(p)
    sub = submission(p, s)
    if sub["done"]:
        raise GatewayError("Submission already complete")
    if p.get("offset") != str(len(sub["data"])):
        raise GatewayError("Offset mismatch: expected %d, got %s" % (len(sub["data"]), p.get("offset")))
    try:
        chunk = base64.b64decode(p.get("data", ""), validate=True)
    except ValueError:
        raise GatewayError("Invalid Base64 data")
    if len(sub["data"]) + len(chunk) > sub["size"]:
        raise GatewayError("More data than checklist_size")
    sub["data"] += chunk
    sub["chunks"] += 1
    if p.get("done") != "1":
        return {"submission_id": sub["submission_id"], "received": len(sub["data"])}
    if len(sub["data"]) != sub["size"]:
        raise GatewayError("Checklist is %d bytes, checklist_size was %d" % (len(sub["data"]), sub["size"]))
    try:
        checklist = json.loads(sub["data"].decode("utf-8"))
    except ValueError as e:
        raise GatewayError("Checklist is not valid JSON: %s" % e)
    for side in SIDES:  # markers the app made have no uid yet; give them one so they come back
        for n, m in enumerate((checklist.get("damage_sheet_items") or {}).get(side) or []):
            m.setdefault("uid", "DM-%s-%s-%d" % (sub["submission_id"], side, n + 1))
    sub["done"] = True
    STATE["latest"][s["vehicle_uid"]] = {"checklist": checklist, "phase": s["phase"], "date": s["date"],
                                         "operation": s["operation"], "submission_id": sub["submission_id"]}
    penalties = DATA["reservation_penalties"].get(s["client_reservation_id"] or "", [])
    return {"submission_id": sub["submission_id"], "received": len(sub["data"]),
            "client_reservation_penalty": [dict(x) for x in penalties]}


def cmd_checklist_email(p, base):
    s = session(p)
    sub = submission(p, s)
    if not sub["done"]:
        raise GatewayError("Submission is not complete")
    cl = STATE["latest"][s["vehicle_uid"]]["checklist"]
    to = sorted({a for a in (cl.get("email"), cl.get("contract_email")) if a})
    STATE["mails"].append({"submission_id": sub["submission_id"], "license_plate": s["license_plate"],
                           "phase": s["phase"], "to": to, "date": now()})
    return {"submission_id": sub["submission_id"], "to": to}


def cmd_contact_request(p, base):
    try:
        request = json.loads(p.get("request", ""))
    except ValueError:
        raise GatewayError("Invalid request")
    entry = {k: p.get(k) for k in ("app", "app_version", "device", "model", "manufacturer", "version", "uuid", "lang")}
    entry.update(request=request, date=now())
    STATE["contact_requests"].append(entry)
    return {"request_id": str(len(STATE["contact_requests"]))}


COMMANDS = {"auth": cmd_auth, "register": cmd_register, "register_check": cmd_register_check, "": cmd_bases,
            "operation": cmd_operation, "checkin": cmd_checkinout, "checkout": cmd_checkinout,
            "checkin_submission": cmd_submission, "checkout_submission": cmd_submission,
            "checklist_upload": cmd_checklist_upload, "checklist_email": cmd_checklist_email,
            "contact_request": cmd_contact_request}


# ---- admin and files -----------------------------------------------------------------------------

def admin(path, p):
    if path == "/admin/approve":
        dev = STATE["devices"].get(str(int(p["uid"])) if p.get("uid", "").isdigit() else "")
        if dev is None:
            raise GatewayError("Unknown device")
        dev["approved"] = True
        dev["approved_at"] = now()
        return {"user_device": dict(dev)}
    if path == "/admin/reset":
        reset_state()
        return {}
    if path == "/admin/state":
        state = copy.deepcopy({k: v for k, v in STATE.items() if k != "submissions"})
        state["submissions"] = {k: dict({x: y for x, y in v.items() if x != "data"}, received=len(v["data"]))
                                for k, v in STATE["submissions"].items()}
        for latest in state["latest"].values():
            latest["checklist"]["photos"] = ["<%d Base64 chars>" % len(x or "")
                                             for x in latest["checklist"].get("photos") or []]
        return state


def png(spec):
    w, h = spec["size"]
    colour = bytes.fromhex(spec["color"].lstrip("#")) + b"\xff"
    clear = b"\x00\x00\x00\x00"
    rows = []
    for y in range(h):
        if spec["shape"] == "ellipse":
            dy = (y + 0.5 - h / 2) / (h / 2)
            half = w / 2 * max(0.0, 1 - dy * dy) ** 0.5
            x0, x1 = int(round(w / 2 - half)), int(round(w / 2 + half))
            rows.append(b"\x00" + clear * x0 + colour * (x1 - x0) + clear * (w - x1))
        else:
            rows.append(b"\x00" + colour * w)

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_any(b"")

    def do_POST(self):
        self.handle_any(self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def handle_any(self, body):
        url = urlparse(self.path)
        if url.path.startswith("/files/"):
            return self.send_file(url.path[len("/files/"):])
        p = {k: v[0] for k, v in parse_qs(body.decode("latin-1"), keep_blank_values=True).items()}
        p.update({k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()})  # lang, uuid, cmd
        base = BASE_URL or "http://%s" % (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        answer, status = {"success": True}, 200
        try:
            with LOCK:
                if url.path == "/gateway.php":
                    command = COMMANDS.get(p.get("cmd", ""))
                    if command is None:
                        raise GatewayError("Unknown command: %s" % p.get("cmd"))
                    answer["result"] = command(p, base)
                elif url.path in ("/admin/approve", "/admin/state", "/admin/reset"):
                    answer["result"] = admin(url.path, p)
                else:
                    status = 404
                    raise GatewayError("Not found")
        except GatewayError as e:
            answer = {"success": False, "error": str(e), "auth_error": e.auth_error}
            if e.result is not None:
                answer["result"] = e.result
        sys.stderr.write("gateway: %s %s cmd=%s -> %s\n" % (self.command, url.path, p.get("cmd", "-"),
                         "ok" if answer["success"] else "error: %s" % answer["error"]))
        self.send(status, json.dumps(answer).encode("utf-8"), "application/json; charset=utf-8")

    def send_file(self, name):
        spec = DATA["files"].get(name)
        sys.stderr.write("gateway: GET /files/%s -> %s\n" % (name, "ok" if spec else "404"))
        if spec is None:
            return self.send(404, b"File not found: " + name.encode("utf-8"), "text/plain")
        with LOCK:
            if name not in PNG_CACHE:
                PNG_CACHE[name] = png(spec)
        self.send(200, PNG_CACHE[name], "image/png")

    def send(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Last-Modified", email.utils.formatdate(DATA_MTIME, usegmt=True))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        pass  # one line per request is written by handle_any and send_file


def main():
    global DATA, DATA_MTIME, BASE_URL
    ap = argparse.ArgumentParser(description="Gateway stand-in for local runs and tests (not the real service).")
    ap.add_argument("--port", type=int, default=int(os.environ.get("GATEWAY_PORT", "8765")))
    ap.add_argument("--data", default=os.environ.get("GATEWAY_DATA",
                                                    os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                                                 "gateway-data.json")))
    ap.add_argument("--base-url", default=os.environ.get("GATEWAY_BASE_URL"),
                    help="base of the file URLs in answers (default: from the request's Host header)")
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        DATA = json.load(f)
    DATA_MTIME = os.path.getmtime(args.data)
    BASE_URL = args.base_url.rstrip("/") if args.base_url else None
    reset_state()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    sys.stderr.write("gateway stand-in listening on http://127.0.0.1:%d\n" % server.server_port)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    server.server_close()


if __name__ == "__main__":
    main()
