"""Sets the package id of the resource package that aapt wrote to 0x03, the id that the code's
numeric resource ids (0x0306002d to 0x03060030) name. aapt always writes 0x7f."""
import sys
import zipfile

apk = sys.argv[1]
with zipfile.ZipFile(apk) as z:
    entries = [(info, z.read(info)) for info in z.infolist()]
with zipfile.ZipFile(apk, "w") as z:
    for info, data in entries:
        if info.filename == "resources.arsc":
            # The package chunk follows the 12-byte table header and the global string pool;
            # its id is the 4 bytes at offset 8 of that chunk.
            package = 12 + int.from_bytes(data[16:20], "little")
            data = data[:package + 8] + (3).to_bytes(4, "little") + data[package + 12:]
        z.writestr(info, data)
