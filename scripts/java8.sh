# Source this file: it installs OpenJDK 8 from Debian's sid suite into .java8/ (once) and puts
# it first as JAVA_HOME and on PATH. Corda 3 runs on Java 8 only.
J8_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)/.java8"
J8_ARCH=$(dpkg --print-architecture)
J8_TRIPLET=$(dpkg-architecture -qDEB_HOST_MULTIARCH)
case "$J8_ARCH" in amd64) J8_LIBARCH=amd64 ;; arm64) J8_LIBARCH=aarch64 ;; *) J8_LIBARCH=$J8_ARCH ;; esac
export JAVA_HOME="$J8_DIR/root/usr/lib/jvm/java-8-openjdk-$J8_ARCH"
if [ ! -x "$JAVA_HOME/bin/javac" ] || ! "$JAVA_HOME/bin/java" -version >/dev/null 2>&1; then
  mkdir -p "$J8_DIR"
  (
    set -e
    mkdir -p "$J8_DIR/lists/partial" "$J8_DIR/debs" "$J8_DIR/root"
    # The machine's own Debian mirror, read from its apt sources.
    uri=$(cat /etc/apt/sources.list /etc/apt/sources.list.d/*.sources /etc/apt/sources.list.d/*.list 2>/dev/null \
      | grep -oE 'https?://[^ ]*/debian/?( |$)' | head -n 1 | tr -d ' ')
    echo "deb [signed-by=/usr/share/keyrings/debian-archive-keyring.gpg] $uri sid main" > "$J8_DIR/sources.list"
    opts=(-o Dir::Etc::sourcelist="$J8_DIR/sources.list" -o Dir::Etc::sourceparts=- -o Dir::State::Lists="$J8_DIR/lists")
    apt-get "${opts[@]}" update
    cd "$J8_DIR/debs"
    apt-get "${opts[@]}" download openjdk-8-jre-headless openjdk-8-jdk-headless
    libc=$(ldd --version | head -n 1 | grep -oE '[0-9]+\.[0-9]+$')
    if [ "$(printf '%s\n2.38\n' "$libc" | sort -V | head -n 1)" != 2.38 ]; then
      apt-get "${opts[@]}" download libc6 libgcc-s1 libstdc++6 zlib1g
    fi
    for deb in *.deb; do dpkg -x "$deb" "$J8_DIR/root"; done
    # Links into /etc/java-8-openjdk point at the extracted copy.
    find "$JAVA_HOME/" -type l | while read -r link; do
      target=$(readlink "$link")
      case "$target" in /etc/java-8-openjdk/*) ln -sfn "$J8_DIR/root$target" "$link" ;; esac
    done
    loader=$(find "$J8_DIR/root/usr/lib/$J8_TRIPLET" "$J8_DIR/root/lib/$J8_TRIPLET" -maxdepth 1 -name 'ld-linux*.so.*' 2>/dev/null | head -n 1)
    if [ -n "$loader" ]; then
      command -v patchelf >/dev/null || { apt-get update && apt-get install -y patchelf; }
      libdir=$(dirname "$loader")
      L=$J8_LIBARCH
      for exe in "$JAVA_HOME"/bin/* "$JAVA_HOME"/jre/bin/*; do
        [ -f "$exe" ] && [ ! -L "$exe" ] && head -c 4 "$exe" | grep -q ELF || continue
        patchelf --set-interpreter "$loader" --force-rpath --set-rpath \
          "$libdir:\$ORIGIN/../lib/$L/jli:\$ORIGIN/../lib/$L:\$ORIGIN/../jre/lib/$L/jli:\$ORIGIN/../jre/lib/$L" "$exe"
      done
    fi
  ) >"$J8_DIR/install.log" 2>&1 || { echo "Java 8 install failed:" >&2; tail -n 20 "$J8_DIR/install.log" >&2; }
fi
export PATH="$JAVA_HOME/bin:$PATH"
