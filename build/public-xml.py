#!/usr/bin/env python3
"""Writes RES/values/public.xml: every resource that RES defines is pinned to the id that the
given R.java holds for it, so that aapt's ids and the given R classes agree.
Ids that layouts or menus create with @+id/ are defined there too, since a public entry needs a
definition first. Usage: public-xml.py R.java RES"""
import os
import re
import sys
import xml.etree.ElementTree as ET

r_java, res = sys.argv[1], sys.argv[2]

ids = {}
kind = None
for line in open(r_java, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.match(r"\s*public static final int (\w+)=(0x[0-9a-fA-F]+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = m.group(2)

VALUE_TAGS = {"string-array": "array", "integer-array": "array", "declare-styleable": None}
defined = set()
new_ids = set()
for folder in sorted(os.listdir(res)):
    path = os.path.join(res, folder)
    kind = folder.split("-")[0]
    for name in sorted(os.listdir(path)):
        file = os.path.join(path, name)
        if name == "public.xml":
            continue
        if kind != "values":
            defined.add((kind, name.split(".")[0]))
        if not name.endswith(".xml"):
            continue
        text = open(file, encoding="utf-8").read()
        new_ids.update(re.findall(r"@\+id/(\w+)", text))
        if kind == "values":
            for element in ET.fromstring(text).iter():
                tag = VALUE_TAGS.get(element.tag, element.tag)
                if tag == "item" and element.get("type"):
                    tag = element.get("type")
                item = element.get("name")
                if tag in (None, "resources") or not item or ":" in item:
                    continue
                defined.add((tag, item))

lines = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- made by build/public-xml.py -->", "<resources>"]
for name in sorted(new_ids - {n for k, n in defined if k == "id"}):
    lines.append('    <item type="id" name="%s"/>' % name)
    defined.add(("id", name))
for kind, name in sorted(defined):
    key = (kind, name.replace(".", "_"))
    if key not in ids:
        sys.exit("public-xml: %s/%s is not in %s" % (kind, name, r_java))
    lines.append('    <public type="%s" name="%s" id="%s"/>' % (kind, name, ids[key]))
lines.append("</resources>")
os.makedirs(os.path.join(res, "values"), exist_ok=True)
with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as out:
    out.write("\n".join(lines) + "\n")
