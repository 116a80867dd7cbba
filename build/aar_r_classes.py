"""Writes the R classes that the unpacked AARs lack, from each AAR's R.txt.

Usage: aar_r_classes.py AAR_DIR OUT_DIR. AAR_DIR holds one folder an AAR with its R.txt and
AndroidManifest.xml. A library's R.txt gives every id as 0, and View.setTag rejects id 0, so each
resource gets a distinct non-zero id; styleable indices keep their values, and a styleable array
holds the ids of its attributes.
"""
import os
import re
import sys

aar_dir, out_dir = sys.argv[1], sys.argv[2]
next_id = 0x7f010000
for name in sorted(os.listdir(aar_dir)):
    r_txt = os.path.join(aar_dir, name, 'R.txt')
    manifest = os.path.join(aar_dir, name, 'AndroidManifest.xml')
    if not os.path.isfile(r_txt) or not os.path.isfile(manifest):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
    types = {}
    arrays = {}
    for line in open(r_txt, encoding='utf-8'):
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        kind, res_type, field, value = parts
        if kind == 'int[]':
            arrays[field] = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', value)]
            types.setdefault(res_type, {})[field] = None
        elif res_type == 'styleable':
            types.setdefault(res_type, {})[field] = int(value, 0)
        else:
            types.setdefault(res_type, {})[field] = next_id
            next_id += 1
    attrs = types.get('attr', {})
    styleables = types.get('styleable', {})
    for array, values in arrays.items():
        for field, index in styleables.items():
            if index is not None and field.startswith(array + '_') and values[index] == 0:
                values[index] = attrs.get(field[len(array) + 1:], 0)
    lines = ['package %s;' % package, '', 'public final class R {']
    for res_type, fields in sorted(types.items()):
        lines.append('    public static final class %s {' % res_type)
        for field, value in fields.items():
            if value is None:
                lines.append('        public static int[] %s = {%s};'
                             % (field, ', '.join('0x%x' % v for v in arrays[field])))
            else:
                lines.append('        public static int %s = 0x%x;' % (field, value))
        lines.append('    }')
    lines.append('}')
    folder = os.path.join(out_dir, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as out:
        out.write('\n'.join(lines) + '\n')
