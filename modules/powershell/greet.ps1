Write-Output "$greeting, $name!"
$n = 6
Write-Output ($n * 7)
