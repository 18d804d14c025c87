# waits until the file $GO exists
touch "$GO.started"
while [ ! -f "$GO" ]; do sleep 0.2; done
