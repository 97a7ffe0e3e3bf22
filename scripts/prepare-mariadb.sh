#!/usr/bin/env bash
# Prepares the MariaDB on this machine for the server (run as root, once; running it again is harmless):
# - table names compared case-insensitively (lower_case_table_names=1): the code's SQL names the same
#   tables in upper and lower case; the setting goes into /etc/mysql/my.cnf and the server restarts;
# - the server's database, named in config/DatabaseConfiguration.xml, created if absent.
set -euo pipefail
db=$(sed -n 's|.*<database>\(.*\)</database>.*|\1|p' "$(dirname "$0")/../config/DatabaseConfiguration.xml")
if [ "$(mariadb -uroot -N -e 'select @@lower_case_table_names')" != "1" ]; then
  grep -q '^lower_case_table_names' /etc/mysql/my.cnf || sed -i '/^\[mysqld\]/a lower_case_table_names = 1' /etc/mysql/my.cnf
  mariadb-admin -uroot shutdown
  while pgrep -x mariadbd >/dev/null; do sleep 1; done
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  for i in $(seq 1 60); do mariadb -uroot -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot -e "CREATE DATABASE IF NOT EXISTS \`$db\`"
