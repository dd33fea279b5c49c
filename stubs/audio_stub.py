#!/usr/bin/env python3
"""Stand-in for the app's audio server (stub): serves placeholder tones over HTTP on this machine.

The playlist arrays (src/main/res/values/arrays.xml) name http://127.0.0.1:8765/tone-*.wav.
Each tone is a one-second 8 kHz sine wave generated here, written to stubs/audio/ when missing,
with its title, artist, album and year in the WAV file's LIST/INFO chunk.

    python3 stubs/audio_stub.py [port]
"""
import functools
import http.server
import math
import os
import struct
import sys

AUDIO = os.path.join(os.path.dirname(os.path.abspath(__file__)), "audio")
TONES = {"tone-a.wav": (440, "Tone A"), "tone-c.wav": (523, "Tone C"), "tone-e.wav": (659, "Tone E")}
RATE = 8000


def chunk(name, data):
    return name + struct.pack("<I", len(data)) + data + (b"\0" if len(data) % 2 else b"")


def tone(frequency, title):
    samples = bytes(int(128 + 100 * math.sin(2 * math.pi * frequency * i / RATE)) for i in range(RATE))
    tags = {b"INAM": title, b"IART": "Audio stub", b"IPRD": "Placeholder tones", b"ICRD": "2026"}
    info = b"INFO" + b"".join(chunk(key, value.encode() + b"\0") for key, value in tags.items())
    fmt = struct.pack("<HHIIHH", 1, 1, RATE, RATE, 1, 8)
    return chunk(b"RIFF", b"WAVE" + chunk(b"fmt ", fmt) + chunk(b"LIST", info) + chunk(b"data", samples))


def main():
    os.makedirs(AUDIO, exist_ok=True)
    for name, (frequency, title) in TONES.items():
        path = os.path.join(AUDIO, name)
        if not os.path.exists(path):
            with open(path, "wb") as out:
                out.write(tone(frequency, title))
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=AUDIO)
    print(f"serving {AUDIO} at http://127.0.0.1:{port}/", flush=True)
    http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()


if __name__ == "__main__":
    main()
