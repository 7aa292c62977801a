#!/usr/bin/env bash
# Starts what the powershell module talks to: sshd on 127.0.0.1:22 with user pwshuser/pwshpass, and the stand-in
# pwsh (stubs/powershell/pwsh) on the PATH. Needs root and Debian's openssh-server. Idempotent and quiet.
cd "$(dirname "$0")"
install -m 755 pwsh /usr/local/bin/pwsh
id pwshuser >/dev/null 2>&1 || useradd -m -s /bin/bash pwshuser
echo 'pwshuser:pwshpass' | chpasswd
mkdir -p /run/sshd
ssh-keygen -A >/dev/null 2>&1
ss -ltn | grep -q '127.0.0.1:22 ' || /usr/sbin/sshd -o ListenAddress=127.0.0.1 -o Port=22 -o PasswordAuthentication=yes
