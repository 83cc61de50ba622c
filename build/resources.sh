#!/bin/sh
# Unpacks the AARs (classes onto the class path, assets merged) and the pulltorefresh apklib,
# then packages the app's resources with Debian's aapt into target/resources.ap_ for Robolectric.
set -e
T="$1"
FRAMEWORK="$2"
mkdir -p "$T/classes" "$T/test-classes" "$T/assets" "$T/generated-sources/ptr"
for kind in main test; do
	[ "$kind" = main ] && out="$T/classes" || out="$T/test-classes"
	for f in "$T"/aar/$kind/*.aar; do
		[ -e "$f" ] || continue
		d="${f%.aar}"
		[ "$d/.done" -nt "$f" ] && continue
		rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
		for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'; done
		[ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
		touch "$d/.done"
	done
done
if [ ! -d "$T/aar/main/library/res" ]; then
	mkdir -p "$T/aar/main/library" && unzip -qo "$T/aar/main/library.apklib" -d "$T/aar/main/library"
fi
if [ -f "$T/resources.ap_" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer "$T/resources.ap_" | head -1)" ]; then
	exit 0
fi
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -S "$T/aar/main/library/res" --auto-add-overlay \
	-A "$T/assets" -I "$FRAMEWORK" -F "$T/resources.ap_" \
	-m -J "$T/generated-sources/ptr" --custom-package com.handmark.pulltorefresh.library
