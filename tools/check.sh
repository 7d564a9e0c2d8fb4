#!/usr/bin/env bash
# Developer aid: regenerates R and compiles the whole tree, errors to $1 (default target/javac.log).
cd "$(dirname "$0")/.." || exit 1
log=${1:-target/javac.log}
mvn -B -q -o compile > "$log" 2>&1
grep -c 'ERROR.*\.java' "$log"
