# Writes a small solid-colour placeholder PNG: python3 make_png.py OUT WIDTH HEIGHT RRGGBB
import struct, sys, zlib

def png(path, w, h, rgb):
    r, g, b = bytes.fromhex(rgb)
    raw = b''.join(b'\0' + bytes([r, g, b]) * w for _ in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

png(sys.argv[1], int(sys.argv[2]), int(sys.argv[3]), sys.argv[4])
