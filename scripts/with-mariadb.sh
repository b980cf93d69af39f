#!/usr/bin/env bash
# Usage: bash scripts/with-mariadb.sh CMD...
# Starts a throwaway MariaDB server in a temporary data folder on 127.0.0.1, at the port and with the user
# of src/test/resources/test-db.properties, runs CMD, stops the server and exits with CMD's status.
# Installs Debian's mariadb-server first when mariadbd is missing.
set -eu
cd "$(dirname "$0")/.."
settings=src/test/resources/test-db.properties
setting() { sed -n "s/^$1=//p" "$settings" | head -n 1; }
port=$(setting url | sed -E 's#^[^/]*//[^:/]*:([0-9]+).*#\1#')
user=$(setting username)
password=$(setting password)

export PATH="$PATH:/usr/sbin:/usr/bin"
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

data=$(mktemp -d)
as_root=()
if [ "$(id -u)" = 0 ]; then as_root=(--user=root); fi
mariadb-install-db --no-defaults --datadir="$data/db" --auth-root-authentication-method=normal "${as_root[@]}" >"$data/install.log" 2>&1 \
	|| { cat "$data/install.log"; exit 1; }
mariadbd --no-defaults --datadir="$data/db" --socket="$data/mysqld.sock" --pid-file="$data/mysqld.pid" \
	--bind-address=127.0.0.1 --port="$port" --lock-wait-timeout=60 --log-error="$data/error.log" "${as_root[@]}" &
server=$!
trap 'kill "$server" 2>/dev/null; wait "$server" 2>/dev/null; rm -rf "$data"' EXIT

for _ in $(seq 1 120); do
	mariadb-admin --no-defaults --socket="$data/mysqld.sock" -uroot ping >/dev/null 2>&1 && break
	kill -0 "$server" 2>/dev/null || { cat "$data/error.log"; exit 1; }
	sleep 0.5
done
# mariadb-install-db makes anonymous ''@'localhost' users that shadow a '%' user over TCP: create both.
mariadb --no-defaults --socket="$data/mysqld.sock" -uroot <<SQL
CREATE USER '$user'@'%' IDENTIFIED BY '$password';
CREATE USER '$user'@'localhost' IDENTIFIED BY '$password';
GRANT ALL PRIVILEGES ON *.* TO '$user'@'%';
GRANT ALL PRIVILEGES ON *.* TO '$user'@'localhost';
SQL

set +e
"$@"
status=$?
exit $status
