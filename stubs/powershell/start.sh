#!/usr/bin/env bash
# Starts what the powershell module talks to: sshd on 127.0.0.1:22 with user pwshuser/pwshpass, and the stand-in
# pwsh (stubs/powershell/pwsh) on the PATH, and adds sshd's host keys to ~/.ssh/known_hosts, which the connector
# checks the server against. Needs root and Debian's openssh-server. Idempotent and quiet.
cd "$(dirname "$0")"
install -m 755 pwsh /usr/local/bin/pwsh
id pwshuser >/dev/null 2>&1 || useradd -m -s /bin/bash pwshuser
echo 'pwshuser:pwshpass' | chpasswd
mkdir -p /run/sshd
ssh-keygen -A >/dev/null 2>&1
ss -ltn | grep -q '127.0.0.1:22 ' || /usr/sbin/sshd -o ListenAddress=127.0.0.1 -o Port=22 -o PasswordAuthentication=yes
mkdir -p -m 700 ~/.ssh
ssh-keygen -F 127.0.0.1 >/dev/null 2>&1 || ssh-keyscan 127.0.0.1 >>~/.ssh/known_hosts 2>/dev/null
