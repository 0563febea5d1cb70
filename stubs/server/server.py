#!/usr/bin/env python3
# Stand-in for the app's server: TLS on one port of 127.0.0.1 with WebSocket /publish (device
# registrations and channels), WebSocket /upload (a JSON header frame, then one binary frame) and
# HTTPS GET /api/gps. Commands typed on stdin are pushed to a device: start <id> [norav],
# dump <id> <feed> <uri>, logout <id>. Standard library only, plus `openssl` for the certificate.
# usage: server.py [port (9443; 0 = any free)] [folder (stubs/server/run): cert.pem, key.pem, uploads/]
import base64, hashlib, json, os, queue, re, select, socket, ssl, subprocess, sys, threading, urllib.parse

GUID = '258EAFA5-E914-47DA-95CA-C5AB0DC85B11'
port = int(sys.argv[1]) if len(sys.argv) > 1 else 9443
home = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'run')
regs = {}   # id -> the registration socket
chans = {}  # id -> every socket that named that id, latest first
lock = threading.Lock()


def log(*a):
    # One write a line, so lines from the connection threads do not run together.
    sys.stdout.write(' '.join(map(str, a)) + '\n')
    sys.stdout.flush()


def masked(s):
    s = re.sub(r'"(pw|secret)"\s*:\s*"[^"]*"', r'"\1":"***"', s)
    return re.sub(r'(^|[?&])pw=[^&]*', r'\1pw=***', s)


class Conn:
    """One client: only its own thread reads and writes the TLS socket; others queue frames."""
    def __init__(self, sock, peer):
        self.sock, self.peer, self.buf, self.out = sock, peer, b'', queue.SimpleQueue()

    def read(self, n):
        parts, have = [self.buf], len(self.buf)
        while have < n:
            d = self.sock.recv(max(n - have, 65536))
            if not d: raise EOFError
            parts.append(d)
            have += len(d)
        b = b''.join(parts)
        self.buf = b[n:]
        return b[:n]

    def head(self):
        while b'\r\n\r\n' not in self.buf:
            d = self.sock.recv(65536)
            if not d: raise EOFError
            self.buf += d
        h, self.buf = self.buf.split(b'\r\n\r\n', 1)
        lines = h.decode('latin-1').split('\r\n')
        hd = dict((k.strip().lower(), v.strip()) for k, v in (l.split(':', 1) for l in lines[1:] if ':' in l))
        return lines[0].split(' ')[1], hd

    def push(self, msg):
        self.out.put(frame(1, json.dumps(msg).encode()))

    def ready(self):  # flushes the queue; true when a frame can be read
        while not self.out.empty(): self.sock.sendall(self.out.get())
        return self.buf or self.sock.pending() or select.select([self.sock], [], [], 0.2)[0]


def frame(op, data):
    n = len(data)
    ln = bytes([n]) if n < 126 else bytes([126]) + n.to_bytes(2, 'big') if n < 65536 else bytes([127]) + n.to_bytes(8, 'big')
    return bytes([0x80 | op]) + ln + data


def read_frame(c):
    b0, b1 = c.read(2)
    n = b1 & 127
    if n >= 126: n = int.from_bytes(c.read(2 if n == 126 else 8), 'big')
    if not b1 & 128: return 8, (1002).to_bytes(2, 'big')  # a client's frame must be masked
    m, d = c.read(4), c.read(n)
    k = (m * (n // 4 + 1))[:n]
    return b0 & 15, (int.from_bytes(d, 'big') ^ int.from_bytes(k, 'big')).to_bytes(n, 'big')


def websocket(c, path, hd):
    acc = base64.b64encode(hashlib.sha1((hd['sec-websocket-key'] + GUID).encode()).digest()).decode()
    c.sock.sendall(('HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n'
                    'Sec-WebSocket-Accept: %s\r\n\r\n' % acc).encode())
    log('%s open %s' % (path, c.peer))
    head = None
    try:
        while True:
            if not c.ready(): continue
            op, d = read_frame(c)
            if op == 8:
                c.sock.sendall(frame(8, d[:2]))
                break
            if op == 9: c.sock.sendall(frame(10, d))
            elif op == 1: head = text(c, path, d.decode())
            elif op == 2 and path == '/upload' and head:
                name = os.path.basename(str(head.get('name'))) or 'upload'
                with open(os.path.join(home, 'uploads', name), 'wb') as f: f.write(d)
                log('/upload saved %s %d bytes (id %s, feed %s)' % (name, len(d), head.get('id'), head.get('feed')))
                c.push({'cmd': 'upload', 'result': 'ok'})
            elif op == 2: log('%s binary %d bytes' % (path, len(d)))
    finally:
        with lock:
            for i in [i for i, r in regs.items() if r is c]: del regs[i]
            for l in chans.values():
                if c in l: l.remove(c)
        log('%s closed %s' % (path, c.peer))


def text(c, path, s):
    log('%s %s: %s' % (path, c.peer, masked(s)))
    try: m = json.loads(s)
    except ValueError: return None
    i = str(m.get('id', ''))
    if path == '/publish' and i:
        with lock:
            l = chans.setdefault(i, [])
            if c in l: l.remove(c)
            l.insert(0, c)
            if m.get('cmd') == 'register':
                regs[i] = c
                log('registered %s (%s, %s, %s)' % (i, m.get('name'), m.get('device'), m.get('version')))
    return m


def serve(raw, peer, ctx):
    s = raw
    try:
        c = Conn(s := ctx.wrap_socket(raw, server_side=True), '%s:%d' % peer)
        path, hd = c.head()
        if hd.get('upgrade', '').lower() == 'websocket' and path in ('/publish', '/upload'):
            return websocket(c, path, hd)
        u = urllib.parse.urlsplit(path)
        code = '200 OK' if u.path == '/api/gps' else '404 Not Found'
        log('GET %s %s' % (masked(path), code[:3]))
        c.sock.sendall(('HTTP/1.1 %s\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok' % code).encode())
    except (OSError, EOFError, ValueError, KeyError) as e:
        log('connection %s:%d: %r' % (peer + (e,)))
    finally:
        s.close()


def console():
    for line in sys.stdin:
        w = line.split()
        if not w: continue
        i = w[1] if len(w) > 1 else ''
        # start/logout go to the registration; dump to the latest other socket of the id (the screen channel)
        with lock: c = regs.get(i) if w[0] in ('start', 'logout') else next((s for s in chans.get(i, []) if s is not regs.get(i)), None)
        if w[0] == 'start': m = {'cmd': 'start', **({'norav': True} if w[2:3] == ['norav'] else {})}
        elif w[0] == 'logout': m = {'cmd': 'logout'}
        elif w[0] == 'dump' and len(w) == 4: m = {'cmd': 'dump', 'feed': int(w[2]) if w[2].isdigit() else w[2], 'uri': w[3]}
        else:
            log('commands: start <id> [norav] | dump <id> <feed> <uri> | logout <id>')
            continue
        if c is None: log('no device %s' % i)
        else:
            c.push(m)
            log('sent %s to %s' % (json.dumps(m), i))


def main():
    os.makedirs(os.path.join(home, 'uploads'), exist_ok=True)
    cert, key = os.path.join(home, 'cert.pem'), os.path.join(home, 'key.pem')
    if not os.path.exists(cert):
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-keyout', key,
                        '-out', cert, '-subj', '/CN=localhost', '-addext', 'subjectAltName=IP:127.0.0.1,DNS:localhost'],
                       check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    srv = socket.create_server(('127.0.0.1', port))
    log('listening 127.0.0.1:%d' % srv.getsockname()[1])
    threading.Thread(target=console, daemon=True).start()
    while True:
        raw, peer = srv.accept()
        threading.Thread(target=serve, args=(raw, peer, ctx), daemon=True).start()


if __name__ == '__main__':
    try: main()
    except KeyboardInterrupt: pass
