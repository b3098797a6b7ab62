#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here, called by pom.xml through exec-maven-plugin.
#   main BUILD_DIR CLASSPATH SERVER_URL DEBUG
#     unpacks each .aar of the classpath (its classes.jar into BUILD_DIR/classes), runs Debian's aapt
#     over src/main/res and the aars' res/ and assets/ into R.java and BUILD_DIR/resources.ap_, and writes BuildConfig.
#   test BUILD_DIR CLASSPATH
#     unpacks the classes of the test-only aars (androidx.test:monitor) into BUILD_DIR/test-classes.
set -euo pipefail
mode=$1 build=$2 classpath=$3
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

unpack() { # aar, classes folder
    local dir="$build/aars/$(basename "$1" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
    fi
    echo "$dir"
}

IFS=: read -ra entries <<< "$classpath"
if [ "$mode" = test ]; then
    for entry in "${entries[@]}"; do
        case "$entry" in *.aar) unpack "$entry" "$build/test-classes" > /dev/null ;; esac
    done
    exit 0
fi

res=(-S src/main/res) packages=()
for entry in "${entries[@]}"; do
    case "$entry" in
        *.aar)
            dir=$(unpack "$entry" "$build/classes")
            if [ -d "$dir/assets" ]; then res+=(-A "$dir/assets"); fi
            if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
                res+=(-S "$dir/res")
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            fi ;;
    esac
done

generated="$build/generated-sources/android"
mkdir -p "$generated"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$generated" -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -I "$framework" -F "$build/resources.ap_" ${extra:+--extra-packages "$extra"}

mkdir -p "$generated/com/fenvorio/driver2v"
cat > "$generated/com/fenvorio/driver2v/BuildConfig.java" <<JAVA
package com.fenvorio.driver2v;

/** Made by the build (build-tools/android-res.sh) from pom.xml's properties. */
public final class BuildConfig {
    public static final boolean DEBUG = $5;
    public static final String APPLICATION_ID = "com.fenvorio.driver2v";
    /** The driver service's address: -Dserver.url, whose default is the address the code names. */
    public static final String SERVER_URL = "$4";
}
JAVA
