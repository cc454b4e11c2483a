<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
<dict>
	<key>PayloadContent</key>
	<array>
		<dict>
			<key>DNSSettings</key>
			<dict>
				<key>DNSProtocol</key>
				<string>HTTPS</string>
				<key>ServerURL</key>
				<string>https://${server}/dns-query/${token}</string>
			</dict>
			<key>PayloadDisplayName</key>
			<string>DNS over HTTPS</string>
			<key>PayloadIdentifier</key>
			<string>com.apple.dnsSettings.managed.nxd</string>
			<key>PayloadType</key>
			<string>com.apple.dnsSettings.managed</string>
			<key>PayloadUUID</key>
			<string>5C2F5F7A-3C55-4E4B-9C1F-6A0E0D3B2A11</string>
			<key>PayloadVersion</key>
			<integer>1</integer>
		</dict>
	</array>
	<key>PayloadDisplayName</key>
	<string>DNS filtering</string>
	<key>PayloadIdentifier</key>
	<string>nxd.dns</string>
	<key>PayloadType</key>
	<string>Configuration</string>
	<key>PayloadUUID</key>
	<string>0D7E4B8A-1F2C-4A6B-8E3D-2B9C5A7F1E40</string>
	<key>PayloadVersion</key>
	<integer>1</integer>
</dict>
</plist>
