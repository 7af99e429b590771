#!/bin/bash
# Stand-in for the VPN engine: engine-standin.sh ENDPOINT TOKEN. Connects to ENDPOINT (host:port) and prints
# "up", or "exit unreachable" when it cannot. Then reads control lines ("attach", "exit REASON") and prints
# "exit REASON" when it ends; the end of its input ends it with "exit stopped".
if ! exec 3<>"/dev/tcp/${1%:*}/${1##*:}"; then echo "exit unreachable"; exit 1; fi 2>/dev/null
echo up
while read -r command reason; do
    if [ "$command" = exit ]; then echo "exit $reason"; exit 0; fi
done
echo "exit stopped"
