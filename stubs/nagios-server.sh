#!/bin/bash
# Brings up a real Nagios 4 (Debian's nagios4 packages) under apache2 on 127.0.0.1 for the app:
# installs what is missing, writes a demo configuration (states at once from check_dummy),
# Basic auth over the whole nagios4 directory, /pnp4nagios proxied to the graph stand-in
# (stubs/pnp4nagios.py, started here too), then starts or reloads everything.
# Running it again leaves a working server. Run as root.
set -e

PORT=${NAGIOS_PORT:-8080}
PNP_PORT=${PNP_PORT:-8091}
USER_NAME=nagiosadmin
PASSWORD=${NAGIOS_PASSWORD:-nagiosadmin}
HERE=$(cd "$(dirname "$0")" && pwd)
PLUGINS=/usr/lib/nagios/plugins
HOSTS="gateway webserver dbserver mailserver router-remote branch-office"

# 1. packages
PKGS="nagios4-cgi nagios4-core monitoring-plugins-basic apache2 apache2-utils curl"
MISSING=
for p in $PKGS; do
	dpkg-query -W -f='${Status}' $p 2>/dev/null | grep -q 'ok installed' || MISSING="$MISSING $p"
done
if [ -n "$MISSING" ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends $MISSING
fi

# 2. Nagios main configuration
cat > /etc/nagios4/nagios.cfg <<EOF
# Demo configuration written by stubs/nagios-server.sh
log_file=/var/log/nagios4/nagios.log
cfg_file=/etc/nagios4/objects/demo.cfg
object_cache_file=/var/lib/nagios4/objects.cache
precached_object_file=/var/lib/nagios4/objects.precache
resource_file=/etc/nagios4/resource.cfg
status_file=/var/lib/nagios4/status.dat
status_update_interval=5
nagios_user=nagios
nagios_group=nagios
check_external_commands=1
command_file=/var/lib/nagios4/rw/nagios.cmd
lock_file=/var/run/nagios4/nagios4.pid
temp_file=/var/lib/nagios4/nagios.tmp
temp_path=/tmp
check_result_path=/var/lib/nagios4/spool/checkresults
retain_state_information=1
state_retention_file=/var/lib/nagios4/retention.dat
retention_update_interval=60
use_syslog=0
max_host_check_spread=1
max_service_check_spread=1
check_result_reaper_frequency=2
interval_length=60
check_for_updates=0
date_format=us
illegal_object_name_chars=\`~!\$%^&*|'"<>?,()=
illegal_macro_output_chars=\`~\$&|'"<>
EOF

# 3. objects: hosts and services with fixed states from check_dummy
cat > /etc/nagios4/objects/demo.cfg <<EOF
define timeperiod {
	timeperiod_name	24x7
	alias		Always
	sunday		00:00-24:00
	monday		00:00-24:00
	tuesday		00:00-24:00
	wednesday	00:00-24:00
	thursday	00:00-24:00
	friday		00:00-24:00
	saturday	00:00-24:00
}
define command {
	command_name	check_dummy
	command_line	$PLUGINS/check_dummy \$ARG1\$ '\$ARG2\$'
}
define command {
	command_name	notify-nobody
	command_line	/bin/true
}
define contact {
	contact_name			$USER_NAME
	alias				Nagios Admin
	host_notification_period	24x7
	service_notification_period	24x7
	host_notification_options	d,u,r
	service_notification_options	w,u,c,r
	host_notification_commands	notify-nobody
	service_notification_commands	notify-nobody
}
define host {
	name			demo-host
	check_command		check_dummy!0!Host is alive
	check_interval		5
	retry_interval		1
	max_check_attempts	1
	check_period		24x7
	notification_period	24x7
	notification_interval	0
	contacts		$USER_NAME
	register		0
}
define service {
	name			demo-service
	check_interval		5
	retry_interval		1
	max_check_attempts	1
	check_period		24x7
	notification_period	24x7
	notification_interval	0
	contacts		$USER_NAME
	register		0
}
define hostgroup {
	hostgroup_name	demo
	alias		Demo hosts
	members		${HOSTS// /,}
}
define host {
	use		demo-host
	host_name	gateway
	address		127.0.0.1
}
define host {
	use		demo-host
	host_name	webserver
	address		127.0.0.1
	parents		gateway
	action_url	/pnp4nagios/index.php/graph?host=\$HOSTNAME\$&srv=_HOST_
}
define host {
	use		demo-host
	host_name	dbserver
	address		127.0.0.1
	parents		gateway
}
define host {
	use		demo-host
	host_name	mailserver
	address		127.0.0.1
	parents		gateway
}
define host {
	use		demo-host
	host_name	router-remote
	address		127.0.0.1
	check_command	check_dummy!2!Host unreachable, 100% packet loss
}
define host {
	use		demo-host
	host_name	branch-office
	address		127.0.0.1
	parents		router-remote
	check_command	check_dummy!2!No route to host
}
define service {
	use			demo-service
	host_name		gateway
	service_description	PING
	check_command		check_dummy!0!PING OK - Packet loss = 0%, RTA = 0.80 ms|rta=0.8ms\;100\;500\;0 pl=0%\;20\;60\;0
}
define service {
	use			demo-service
	host_name		webserver
	service_description	HTTP
	check_command		check_dummy!2!Connection refused on port 80
}
define service {
	use			demo-service
	host_name		webserver
	service_description	Load
	check_command		check_dummy!1!Load average: 5.12, 4.80, 3.90|load1=5.12\;4\;8\;0 load5=4.8\;4\;8\;0
	action_url		/pnp4nagios/index.php/graph?host=\$HOSTNAME\$&srv=\$SERVICEDESC\$
}
define service {
	use			demo-service
	host_name		webserver
	service_description	Disk /
	check_command		check_dummy!0!DISK OK - free space: / 12000 MB (60%)|/=8000MB\;16000\;18000\;0\;20000
}
define service {
	use			demo-service
	host_name		dbserver
	service_description	MySQL
	check_command		check_dummy!3!Cannot read the server status
}
define service {
	use			demo-service
	host_name		dbserver
	service_description	Swap
	check_command		check_dummy!1!SWAP WARNING - 35% free
}
define service {
	use			demo-service
	host_name		dbserver
	service_description	Disk /
	check_command		check_dummy!0!DISK OK - free space: / 30000 MB (75%)
}
define service {
	use			demo-service
	host_name		mailserver
	service_description	SMTP
	check_command		check_dummy!0!SMTP OK - 0.02 sec. response time
}
define service {
	use			demo-service
	host_name		mailserver
	service_description	IMAP
	check_command		check_dummy!2!IMAP CRITICAL - Socket timeout after 10 seconds
}
define service {
	use			demo-service
	host_name		router-remote
	service_description	PING
	check_command		check_dummy!2!CRITICAL - Host unreachable
}
define service {
	use			demo-service
	host_name		branch-office
	service_description	PING
	check_command		check_dummy!2!CRITICAL - Host unreachable
}
EOF

# 4. CGIs: authentication on, the user may see and command everything
cat > /etc/nagios4/cgi.cfg <<EOF
# Demo configuration written by stubs/nagios-server.sh
main_config_file=/etc/nagios4/nagios.cfg
physical_html_path=/usr/share/nagios4/htdocs
url_html_path=/nagios4
show_context_help=0
use_pending_states=1
use_authentication=1
use_ssl_authentication=0
cgi_cookie_fail_open=1
authorized_for_system_information=$USER_NAME
authorized_for_configuration_information=$USER_NAME
authorized_for_system_commands=$USER_NAME
authorized_for_all_services=$USER_NAME
authorized_for_all_hosts=$USER_NAME
authorized_for_all_service_commands=$USER_NAME
authorized_for_all_host_commands=$USER_NAME
refresh_rate=90
result_limit=100
escape_html_tags=1
action_url_target=_blank
notes_url_target=_blank
lock_author_names=1
EOF

# 5. Apache: 127.0.0.1 only, Basic auth over everything, /pnp4nagios to the graph stand-in
htpasswd -b -c /etc/nagios4/htpasswd.users "$USER_NAME" "$PASSWORD"
echo "Listen 127.0.0.1:$PORT" > /etc/apache2/ports.conf
cat > /etc/apache2/conf-available/nagios4-demo.conf <<EOF
# Written by stubs/nagios-server.sh (replaces Debian's nagios4-cgi.conf)
ServerName 127.0.0.1
ScriptAlias /cgi-bin/nagios4 /usr/lib/cgi-bin/nagios4
ScriptAlias /nagios4/cgi-bin /usr/lib/cgi-bin/nagios4
Alias /nagios4/stylesheets /etc/nagios4/stylesheets
Alias /nagios4 /usr/share/nagios4/htdocs

<DirectoryMatch (/usr/share/nagios4/htdocs|/usr/lib/cgi-bin/nagios4|/etc/nagios4/stylesheets)>
	Options FollowSymLinks
	DirectoryIndex index.php index.html
	AllowOverride None
	AuthType Basic
	AuthName "Nagios4"
	AuthUserFile /etc/nagios4/htpasswd.users
	Require valid-user
</DirectoryMatch>

<Directory /usr/share/nagios4/htdocs>
	Options +ExecCGI
</Directory>

ProxyPass /pnp4nagios http://127.0.0.1:$PNP_PORT/pnp4nagios
ProxyPassReverse /pnp4nagios http://127.0.0.1:$PNP_PORT/pnp4nagios
<Location /pnp4nagios>
	AuthType Basic
	AuthName "Nagios4"
	AuthUserFile /etc/nagios4/htpasswd.users
	Require valid-user
</Location>
EOF
a2disconf -q nagios4-cgi || true
a2dissite -q 000-default || true
a2enconf -q nagios4-demo
a2enmod -q cgi proxy proxy_http auth_basic

# 6. graph stand-in (restarted so that a changed script is picked up)
PNP_PID=/var/run/pnp4nagios-standin.pid
if [ -f $PNP_PID ] && kill -0 "$(cat $PNP_PID)" 2>/dev/null; then
	kill "$(cat $PNP_PID)"
	sleep 1
fi
setsid python3 "$HERE/pnp4nagios.py" "$PNP_PORT" >/var/log/pnp4nagios-standin.log 2>&1 < /dev/null &
echo $! > $PNP_PID

# 7. Nagios: check the configuration, then reload a running daemon or start it
nagios4 -v /etc/nagios4/nagios.cfg > /tmp/nagios4-verify.log || { cat /tmp/nagios4-verify.log; exit 1; }
mkdir -p /var/run/nagios4
chown nagios:nagios /var/run/nagios4
LOCK=/var/run/nagios4/nagios4.pid
if [ -f $LOCK ] && kill -0 "$(cat $LOCK)" 2>/dev/null; then
	kill -HUP "$(cat $LOCK)"
else
	rm -f /var/lib/nagios4/rw/nagios.cmd
	nagios4 -d /etc/nagios4/nagios.cfg
fi

# states at once: force a check of every host and its services now
CMD=/var/lib/nagios4/rw/nagios.cmd
for i in $(seq 1 30); do
	[ -p $CMD ] && break
	sleep 1
done
NOW=$(date +%s)
for h in $HOSTS; do
	printf '[%s] SCHEDULE_FORCED_HOST_CHECK;%s;%s\n[%s] SCHEDULE_FORCED_HOST_SVC_CHECKS;%s;%s\n' \
		$NOW $h $NOW $NOW $h $NOW | timeout 10 tee $CMD > /dev/null
done

# 8. Apache: restart starts it when it is not running
apachectl configtest
apachectl restart

# 9. wait until the CGIs answer
for i in $(seq 1 30); do
	if curl -sf -u "$USER_NAME:$PASSWORD" "http://127.0.0.1:$PORT/nagios4/cgi-bin/tac.cgi" | grep -q 'Produced by Nagios'; then
		break
	fi
	sleep 1
done

echo
echo "Nagios account for the app:"
echo "  URL:      http://127.0.0.1:$PORT/nagios4"
echo "  User:     $USER_NAME"
echo "  Password: $PASSWORD"
