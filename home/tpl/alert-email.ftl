<html>
<body>
<p>${message}</p>
</body>
</html>
