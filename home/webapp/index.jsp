<%@ page contentType="text/html; charset=UTF-8" import="nxd.dao.BlockDao, nxd.dao.BlockPageDao, app.file.StringUtil" %><%
	// The block page: why this client's request for this host was blocked (BlockDao).
	BlockDao block = new BlockDao(request);
	block.setReason();
	// The page saved through BlockPageDao, with the details before its </body>; the fixed page while none is saved.
	String saved = new BlockPageDao().selectOneLocal().blockPage;
	int end = saved.lastIndexOf("</body>");
	if (end < 0) end = saved.length();
	if (saved.isEmpty()) {
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Blocked</title></head>
<body>
<h1>Access blocked</h1>
<% } else { out.print(saved.substring(0, end)); } %><table>
<tr><th align="left">Reason</th><td><%= StringUtil.escapeHtml(block.getReason()) %></td></tr>
<tr><th align="left">Domain</th><td><%= StringUtil.escapeHtml(block.getDomain()) %></td></tr>
<tr><th align="left">User</th><td><%= StringUtil.escapeHtml(block.getUser()) %></td></tr>
<tr><th align="left">Policy</th><td><%= StringUtil.escapeHtml(block.getPolicy()) %></td></tr>
<tr><th align="left">Category</th><td><%= StringUtil.escapeHtml(block.getCategory()) %></td></tr>
</table>
<% if (saved.isEmpty()) { %></body>
</html>
<% } else { out.print(saved.substring(end)); } %>
