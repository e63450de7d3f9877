# Stand-in for the relay board and the cloud server, for tests and runs on loopback; not the real board or server.
# One shared board model serves: board UDP discovery/AT, board TCP frames, cloud TCP channel and cloud HTTP API.
# Standard library only. Every socket binds to 127.0.0.1.
import argparse
import datetime
import json
import secrets
import signal
import socketserver
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST = "127.0.0.1"
APP_HEAD = b"valnotix"   # frames from the app
SRV_HEAD = b"gicisky"    # frames to the app


class Board:
    """The one board model; all access goes through self.lock."""

    def __init__(self, mac, password, name, version):
        self.lock = threading.RLock()
        self.mac = mac.upper().replace(":", "")
        self.password = password
        self.name = name
        self.version = version
        self.online = True
        self.relays = [2] * 16
        self.modes = [3] * 16
        self.jog = [1] * 16
        self.timers_on = [[(0, 0, 0)] * 5 for _ in range(16)]
        self.timers_off = [[(0, 0, 0)] * 5 for _ in range(16)]
        self.clock_offset = 0.0
        self.wifi_ssid = None
        self.wifi_pwd = None

    @property
    def mac_bytes(self):
        return bytes.fromhex(self.mac)

    def mac_colons(self):
        return ":".join(self.mac[i:i + 2] for i in range(0, 12, 2))

    def now(self):
        return datetime.datetime.now() + datetime.timedelta(seconds=self.clock_offset)

    def as_json(self):
        with self.lock:
            return {"mac": self.mac, "password": self.password, "online": self.online,
                    "relays": list(self.relays), "modes": list(self.modes), "jog": list(self.jog),
                    "timers_on": [[list(s) for s in r] for r in self.timers_on],
                    "timers_off": [[list(s) for s in r] for r in self.timers_off],
                    "wifi_ssid": self.wifi_ssid, "wifi_pwd": self.wifi_pwd}


BOARD = None  # set in main()


def out_frame(cmd, data=b""):
    data = bytes(data)[:17]
    return bytes([0xCC, cmd]) + data + bytes(17 - len(data)) + b"\xDD"


def board_command(frame):
    """One 20-byte 0xAA..0xBB frame in, list of 20-byte 0xCC..0xDD reply frames out."""
    b = BOARD
    cmd = frame[1]
    with b.lock:
        if cmd == 0x0F:
            if frame[2] < 16 and frame[3] in (1, 2):
                b.relays[frame[2]] = frame[3]
                return [out_frame(0x0C, b.relays)]
            return []
        if cmd in (0x0A, 0x0B):
            b.relays = [1 if cmd == 0x0A else 2] * 16
            return [out_frame(0x0C, b.relays)]
        if cmd == 0x1E:
            return [out_frame(0x0C, b.relays)]
        if cmd == 0x0D:
            sec, mi, hour, day, month, _wd, year = frame[2:9]
            try:
                target = datetime.datetime(2000 + year, month, day, hour, mi, sec)
                b.clock_offset = (target - datetime.datetime.now()).total_seconds()
            except ValueError:
                pass
            return [out_frame(0x0E, frame[2:9])]
        if cmd == 0x12:
            t = b.now()
            return [out_frame(0x1F, [t.year - 2000, t.month, t.day, t.hour, t.minute,
                                     t.second, t.isoweekday()])]
        if cmd == 0x33:
            return [out_frame(0x33, b.version.encode("ascii", "replace")[:4])]
        if cmd == 0x1A:
            return [out_frame(0x1B, b.modes)]
        if cmd == 0x15:
            return [out_frame(0x14, b.jog)]
        relay = frame[2]
        if relay >= 16:
            return []
        if cmd == 0x13:
            if frame[4] == 1:
                b.jog[relay] = frame[3]
                b.modes[relay] = 1
            return [out_frame(0x2C, [relay])]
        if cmd == 0x26:
            if frame[3] not in (1, 2, 3):
                return []
            b.modes[relay] = frame[3]
            return [out_frame(0x27, [relay, frame[3]])]
        if cmd == 0x2D:
            res = []
            for reply, table in ((0x2E, b.timers_on), (0x2F, b.timers_off)):
                res.append(out_frame(reply, [relay] + [v for slot in table[relay] for v in slot]))
            return res
        if cmd in (0x21, 0x23):
            table = b.timers_on if cmd == 0x21 else b.timers_off
            hour, mi, week = frame[3:6]
            if week != 0:
                for i, slot in enumerate(table[relay]):
                    if slot[2] == 0:
                        table[relay][i] = (hour, mi, week)
                        return [out_frame(cmd + 1, [relay, i])]
            return [out_frame(0x25, [relay])]
        if cmd in (0x28, 0x2A):
            table = b.timers_on if cmd == 0x28 else b.timers_off
            slot = frame[6]
            if slot >= 5:
                return []
            table[relay][slot] = (0, 0, 0)
            return [out_frame(cmd + 1, [relay])]
    return []


def split_board_frames(buf):
    """Take complete 0xAA..0xBB frames off the front of buf; return (frames, rest)."""
    frames = []
    while buf:
        if buf[0] != 0xAA:
            i = buf.find(b"\xAA")
            buf = buf[i:] if i >= 0 else b""
            continue
        if len(buf) < 20:
            break
        if buf[19] == 0xBB:
            frames.append(buf[:20])
            buf = buf[20:]
        else:
            buf = buf[1:]
    return frames, buf


# ---------------------------------------------------------------- board, UDP
class BoardUDP(socketserver.BaseRequestHandler):
    def handle(self):
        data, sock = self.request
        b = BOARD
        if data == b"HLK":
            text = f"HLK-SW16 MAC:{b.mac_colons()} ({b.name},{b.version})"
            sock.sendto(text.encode("ascii", "replace"), self.client_address)
            return
        if not data.startswith(b"AT+"):
            return
        line = data.decode("utf-8", "replace").rstrip("\r\n")
        reply = b"+ok\r\n"
        with b.lock:
            if line.startswith("AT+WSSID="):
                b.wifi_ssid = line[len("AT+WSSID="):]
            elif line.startswith("AT+WKEY="):
                b.wifi_pwd = line[len("AT+WKEY="):]
            elif line != "AT+RESTART":
                reply = b"+ERR\r\n"
        sock.sendto(reply, self.client_address)


# ---------------------------------------------------------------- board, TCP
class BoardTCP(socketserver.BaseRequestHandler):
    def handle(self):
        buf = b""
        while True:
            try:
                data = self.request.recv(4096)
            except OSError:
                return
            if not data:
                return
            frames, buf = split_board_frames(buf + data)
            for f in frames:
                for reply in board_command(f):
                    self.request.sendall(reply)


# ---------------------------------------------------------------- cloud, TCP
def app_frame(ftype, body):
    total = len(SRV_HEAD) + 3 + len(body) + 1
    head = SRV_HEAD + bytes([ftype]) + total.to_bytes(2, "big") + bytes(body)
    return head + bytes([sum(head) & 0xFF])


CONNS = []                    # open app connections (CloudTCP handlers)
CONNS_LOCK = threading.Lock()


def push_all(frame):
    with CONNS_LOCK:
        conns = list(CONNS)
    sent = 0
    for c in conns:
        if c.send(frame):
            sent += 1
    return sent


class CloudTCP(socketserver.BaseRequestHandler):
    def setup(self):
        self.user = None
        self.send_lock = threading.Lock()
        with CONNS_LOCK:
            CONNS.append(self)

    def finish(self):
        with CONNS_LOCK:
            if self in CONNS:
                CONNS.remove(self)

    def send(self, frame):
        try:
            with self.send_lock:
                self.request.sendall(frame)
            return True
        except OSError:
            return False

    def handle(self):
        buf = b""
        while True:
            try:
                data = self.request.recv(4096)
            except OSError:
                return
            if not data:
                return
            buf += data
            while True:
                i = buf.find(APP_HEAD)
                if i < 0:
                    buf = buf[-(len(APP_HEAD) - 1):]   # keep a possible partial header
                    break
                buf = buf[i:]
                if len(buf) < 11:
                    break
                total = int.from_bytes(buf[9:11], "big")
                if total < 12:                         # nonsense length: skip this header
                    buf = buf[1:]
                    continue
                if len(buf) < total:
                    break
                frame, buf = buf[:total], buf[total:]
                self.on_frame(frame)

    def on_frame(self, frame):
        ftype = frame[8]
        if ftype == 0x01 and frame[11:14] == b"\x00\x00\x01":
            self.user = frame[14:-1]
            self.send(app_frame(0x01, b"\x00\x00" + self.user + bytes([30])))
        elif ftype == 0x02:
            self.send(app_frame(0x02, b"\x00\x00" + frame[13:-1]))
        elif ftype == 0x05 and len(frame) > 13:
            n = 6 if frame[12] == 0 else 8
            mac, rest = frame[13:13 + n], frame[13 + n:-1]
            with BOARD.lock:
                ok = mac == BOARD.mac_bytes and BOARD.online
                mac6 = BOARD.mac_bytes
            if not ok:
                return
            for f in split_board_frames(rest)[0]:
                for reply in board_command(f):
                    self.send(app_frame(0x04, b"\x00\x00" + mac6 + reply))


# ---------------------------------------------------------------- cloud, HTTP
class Cloud:
    def __init__(self):
        self.lock = threading.Lock()
        self.users = {}
        self.tokens = {}
        self.subs = {}
        self.relations = set()
        self.messages = {}


CLOUD = Cloud()


def is_board(mac):
    return isinstance(mac, str) and mac.upper().replace(":", "") == BOARD.mac


def dev_status(mac, pwd):
    with BOARD.lock:
        if not is_board(mac):
            return 0
        if pwd != BOARD.password:
            return 5
        return 1 if BOARD.online else 2


def api(path, req):
    """Return the JSON reply for one HTTP call, or None for an unknown path."""
    c = CLOUD
    with c.lock:
        user = c.tokens.get(req.get("token"))
        if path == "/register":
            if req.get("user") in c.users:
                return {"code": 0, "msg": "用户已存在"}
            c.users[req.get("user")] = req.get("pwd")
            return {"code": 1, "msg": "注册成功"}
        if path == "/login":
            if req.get("user") not in c.users:
                return {"code": 2, "msg": "用户不存在"}
            if c.users[req.get("user")] != req.get("pwd"):
                return {"code": 2, "msg": "密码错误"}
            token = secrets.token_hex(8)
            c.tokens[token] = req.get("user")
            return {"code": 1, "msg": "登录成功", "token": token}
        if path == "/bindlist":
            if user is None:
                return {"code": -2, "devices": []}
            with BOARD.lock:
                devs = [{"mac": m, "pwd": BOARD.password, "status": dev_status(m, BOARD.password)}
                        for m in sorted(c.subs.get(user, ()))]
            return {"code": 1, "devices": devs}
        if path == "/subscribe":
            if user is None:
                return {"code": 0, "reason": -1}
            if not is_board(req.get("mac")):
                return {"code": 0, "reason": 119}
            c.subs.setdefault(user, set()).add(BOARD.mac)
            return {"code": 1, "reason": 0}
        if path == "/unbind":
            mac = str(req.get("mac", "")).upper().replace(":", "")
            if user is None or mac not in c.subs.get(user, set()):
                return {"code": 0}
            c.subs[user].discard(mac)
            return {"code": 1}
        if path == "/query":
            if user is None:
                return {"code": -2}
            devs = [{"mac": d.get("mac"), "status": dev_status(d.get("mac"), d.get("pwd"))}
                    for d in req.get("devices") or [] if isinstance(d, dict)]
            return {"code": 1, "devices": devs}
        if path == "/relation":
            if not is_board(req.get("mac")):
                return {"code": 0}
            pair = (BOARD.mac, str(req.get("phone")))
            if req.get("bind"):
                c.relations.add(pair)
            else:
                c.relations.discard(pair)
            return {"code": 1}
        if path == "/updatepwd":
            with BOARD.lock:
                if user is None or not is_board(req.get("mac")) or req.get("old") != BOARD.password:
                    return {"code": 0}
                BOARD.password = req.get("new")
            return {"code": 1}
        if path == "/message":
            msg = c.messages.get(str(req.get("msgid", "")).upper()) if user else None
            if msg is None:
                return {"result": {}, "mymsg": {}}
            return {"result": dict(msg), "mymsg": {"unread": 0}}
        if path == "/push":
            if req.get("kind") == "status":
                status, ftype = req.get("status"), req.get("frame", 6)
                if status not in (1, 2) or ftype not in (6, 7):
                    return {"code": 0}
                with BOARD.lock:
                    BOARD.online = status == 1
                    frame = app_frame(ftype, b"\x00\x00" + BOARD.mac_bytes + bytes([status]))
                return {"code": 1, "sent": push_all(frame)}
            if req.get("kind") == "notice":
                raw = secrets.token_bytes(4)
                while raw.hex().upper() in c.messages:
                    raw = secrets.token_bytes(4)
                msgid = raw.hex().upper()
                c.messages[msgid] = {"msgid": msgid, "title": req.get("title", ""),
                                     "desc": req.get("desc", "")}
                push_all(app_frame(0x03, b"\x00\x00" + raw))
                return {"code": 1, "msgid": msgid}
            return {"code": 0}
        if path == "/board":
            return BOARD.as_json()
    return None


class CloudHTTP(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, code, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8") if obj is not None else b""
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n > 0 else b""
        try:
            req = json.loads(raw.decode("utf-8")) if raw.strip() else {}
        except (ValueError, UnicodeDecodeError):
            return self.reply(400, {"error": "bad json"})
        if not isinstance(req, dict):
            return self.reply(400, {"error": "bad json"})
        res = api(self.path.split("?")[0], req)
        if res is None:
            return self.reply(404, {"error": "not found"})
        self.reply(200, res)


# ---------------------------------------------------------------- main
class TCPServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True
    block_on_close = False


class UDPServer(socketserver.ThreadingUDPServer):
    allow_reuse_address = True
    daemon_threads = True
    block_on_close = False


def main():
    global BOARD
    p = argparse.ArgumentParser(description="relay board and cloud stand-in (loopback)")
    p.add_argument("--mac", default="C8E2650A1B2C")
    p.add_argument("--password", default="888888")
    p.add_argument("--name", default="HLK-SW16K")
    p.add_argument("--version", default="V1.0")
    p.add_argument("--udp-port", type=int, default=988)
    p.add_argument("--board-port", type=int, default=8080)
    p.add_argument("--cloud-port", type=int, default=9999)
    p.add_argument("--http-port", type=int, default=8090)
    a = p.parse_args()
    mac = a.mac.replace(":", "").upper()
    if len(mac) != 12 or any(ch not in "0123456789ABCDEF" for ch in mac):
        p.error("--mac needs 12 hex digits")
    if len(a.version) != 4 or not a.version.isascii():
        p.error("--version needs 4 ASCII characters")
    BOARD = Board(mac, a.password, a.name, a.version)

    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    signal.signal(signal.SIGINT, lambda *_: sys.exit(0))
    servers = [UDPServer((HOST, a.udp_port), BoardUDP),
               TCPServer((HOST, a.board_port), BoardTCP),
               TCPServer((HOST, a.cloud_port), CloudTCP),
               ThreadingHTTPServer((HOST, a.http_port), CloudHTTP)]
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("standin ready", flush=True)
    while True:
        time.sleep(3600)


if __name__ == "__main__":
    main()
