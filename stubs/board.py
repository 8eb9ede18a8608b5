#!/usr/bin/env python3
"""Stand-in for the counter board, not the device: it plays the two PC681 scales (with their
barcode scanners) and the LED board on this machine, so that the SDK can run without the hardware.

It opens a pseudo-terminal for each port and links /dev/ttyS5 (right scale), /dev/ttyS7 (left
scale) and /dev/ttyS4 (upper LED strip) to them, never replacing a real device node; it links
/system/bin/stty, which the SDK runs, to this machine's stty when that is missing.

While the SDK holds a scale port open, the scale sends PC681 frames ('>' LF LF, net and gross as
seven digits, sign, overload, zero, tare and stable flags, temperature, barcode length and bytes,
checksum, '<') at the rate FASTSET:{FRQ=n} sets (n frames a second, 10 at first). It answers
ZER, TAR and ICALnnnn with a 7-byte acknowledgement '>' 'E', the command's first two letters,
the code, '0', '<': code '0' is success, '1' a wrong checksum, '2' a refusal while the load is
not stable. Zero and tare apply to the frames sent next. Every command received is printed.

Usage: board.py [--right GRAMS] [--left GRAMS] [--scan-right CODE] [--scan-left CODE]
Lines read on standard input change the board while it runs:
  right|left load GRAMS     put GRAMS (may be negative) on the pan
  right|left scan CODE      the scanner reads CODE; the next frame carries it
  right|left stable|unstable
  right|left off|on         the scale stops (no frames, no answers) or starts again
"""
import argparse
import os
import re
import select
import shutil
import signal
import sys
import time
import tty

CAPACITY_GRAMS = 30000
FAIL_CHECKSUM, FAIL_UNSTABLE = b"1", b"2"


def say(text):
    print(text, flush=True)


class Port:
    def __init__(self, name, path):
        self.name, self.path = name, path
        self.master, slave = os.openpty()
        self.slave_path = os.ttyname(slave)
        tty.setraw(self.master)
        os.close(slave)
        os.set_blocking(self.master, False)
        self.pending = b""

    def listened(self):
        # The master reports a hang-up while no one holds the other end open.
        poller = select.poll()
        poller.register(self.master, select.POLLIN)
        return not any(event & select.POLLHUP for _, event in poller.poll(0))

    def send(self, data):
        try:
            os.write(self.master, data)
        except (BlockingIOError, OSError):
            pass

    def receive(self):
        try:
            self.pending += os.read(self.master, 4096)
        except (BlockingIOError, OSError):
            pass


class Scale(Port):
    def __init__(self, name, path, load):
        super().__init__(name, path)
        self.load, self.zero_offset, self.tare = load, 0, 0
        self.stable, self.on, self.rate = True, True, 10
        self.barcode = b""
        self.next_frame = 0.0

    def frame(self):
        gross = self.load - self.zero_offset
        net = gross - self.tare
        flags = [net < 0, gross < 0, self.load > CAPACITY_GRAMS, gross == 0, self.tare != 0, self.stable]
        body = (b"\n\n%07d%07d" % (abs(net), abs(gross)) + bytes(b"01"[f] for f in flags)
                + (25).to_bytes(2, "little") + b"%02d" % len(self.barcode) + self.barcode)
        self.barcode = b""
        return b">" + body + bytes([sum(body) & 0xFF]) + b"<"

    def tick(self, now):
        if now < self.next_frame:
            return
        self.next_frame = now + 1.0 / self.rate
        if self.on and self.listened():
            self.send(self.frame())

    def handle(self):
        while True:
            framed, fastset = self.pending.find(b">"), self.pending.find(b"FASTSET")
            if fastset >= 0 and (framed < 0 or fastset < framed):
                text = re.compile(rb"FASTSET:\{FRQ=(\d+)\}").match(self.pending, fastset)
                if not text:
                    return
                self.pending = self.pending[text.end():]
                self.rate = max(1, int(text.group(1)))
                say(f"{self.name} <- FASTSET:{{FRQ={self.rate}}}")
                continue
            if framed < 0:
                self.pending = self.pending[-len(b"FASTSET"):]
                return
            self.pending = self.pending[framed:]
            body_length = {b"ZER": 3, b"TAR": 3, b"ICA": 8, b"RGB": 7}.get(self.pending[1:4])
            end = body_length + 3 if body_length else self.pending.find(b"<", 2) + 1
            if end <= 0 or len(self.pending) < end:
                return
            command, self.pending = self.pending[:end], self.pending[end:]
            self.command(command[1:-2], command[-2])

    def command(self, body, checksum):
        say(f"{self.name} <- {body.decode('ascii', 'replace')} (checksum {checksum:02X})")
        if not self.on:
            return
        answers = body[:3] in (b"ZER", b"TAR", b"ICA")
        if sum(body) & 0xFF != checksum:
            code = FAIL_CHECKSUM
        elif body.startswith(b"RGB"):
            say(f"{self.name} lower LED colour {body[3:4].decode()} brightness {int(body[4:])}")
            return
        elif answers and not self.stable:
            code = FAIL_UNSTABLE
        else:
            code = b"0"
            if body == b"ZER":
                self.zero_offset, self.tare = self.load, 0
            elif body == b"TAR":
                self.tare = self.load - self.zero_offset
        if answers or code != b"0":
            say(f"{self.name} -> acknowledgement code {code.decode()}")
            self.send(b">E" + body[:2] + code + b"0<")


class LedBoard(Port):
    def handle(self):
        while b"_END" in self.pending:
            text, self.pending = self.pending.split(b"_END", 1)
            say(f"{self.name} <- {text.decode('ascii', 'replace')}_END")


def link(path, target):
    if os.path.lexists(path) and not os.path.islink(path):
        sys.exit(f"{path} is a real device node here; the stand-in does not replace it")
    if os.path.lexists(path):
        os.remove(path)
    os.symlink(target, path)


def main():
    options = argparse.ArgumentParser(description="Stand-in for the counter board")
    options.add_argument("--right", type=int, default=0)
    options.add_argument("--left", type=int, default=0)
    options.add_argument("--scan-right", default="")
    options.add_argument("--scan-left", default="")
    args = options.parse_args()

    scales = {"right": Scale("right", "/dev/ttyS5", args.right), "left": Scale("left", "/dev/ttyS7", args.left)}
    scales["right"].barcode = args.scan_right.encode()
    scales["left"].barcode = args.scan_left.encode()
    ports = list(scales.values()) + [LedBoard("upper LED", "/dev/ttyS4")]
    if not os.path.exists("/system/bin/stty"):
        os.makedirs("/system/bin", exist_ok=True)
        link("/system/bin/stty", shutil.which("stty"))
    for port in ports:
        link(port.path, port.slave_path)

    def stop(*_):
        for port in ports:
            if os.path.islink(port.path) and os.readlink(port.path) == port.slave_path:
                os.remove(port.path)
        sys.exit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    say("board ready: " + ", ".join(f"{p.name} {p.path} -> {p.slave_path}" for p in ports))

    inputs = [sys.stdin]
    while True:
        now = time.monotonic()
        for scale in scales.values():
            scale.tick(now)
        # A port is watched only while it is held open, and new holders are noticed within 50 ms.
        wait = min(0.05, max(0.0, min(s.next_frame for s in scales.values()) - time.monotonic()))
        readable, _, _ = select.select([p.master for p in ports if p.listened()] + inputs, [], [], wait)
        for port in ports:
            if port.master in readable:
                port.receive()
                port.handle()
        if sys.stdin in readable:
            line = sys.stdin.readline()
            if not line:
                inputs = []
                continue
            words = line.split()
            if len(words) < 2 or words[0] not in scales:
                continue
            scale = scales[words[0]]
            if words[1] == "load":
                scale.load = int(words[2])
            elif words[1] == "scan":
                scale.barcode = words[2].encode()
            elif words[1] in ("stable", "unstable"):
                scale.stable = words[1] == "stable"
            elif words[1] in ("on", "off"):
                scale.on = words[1] == "on"
            say(f"{words[0]}: {' '.join(words[1:])}")


if __name__ == "__main__":
    main()
