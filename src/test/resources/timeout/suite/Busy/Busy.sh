# runs beside Hang and must outlive its kill: ends well once Hang's processes are gone
end=$((SECONDS + 110))
while [ $SECONDS -lt $end ]; do
  [ -s ../Hang/pids ] && ! kill -0 $(cat ../Hang/pids) 2>/dev/null && exit 0
  sleep 0.2
done
exit 1
