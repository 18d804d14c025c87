sm/mt execute_script mapped
