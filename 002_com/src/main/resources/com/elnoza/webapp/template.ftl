<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>${webappTitle}</title>
<link rel="stylesheet" href="https://cdn.webix.com/edge/webix.css" type="text/css">
<script src="https://cdn.webix.com/edge/webix.js"></script>
<script src="https://code.highcharts.com/highcharts.js"></script>
<#if additionalHtml["header"]??>
${additionalHtml["header"]}
</#if>
</head>
<body>
<div id="${containerID}" style="width:100%;height:100%;"></div>
<script>
var webappSettings = ${webappSettings};
var webappComponents = ${components};
webix.ready(function() {
	webix.ui({ container: webappSettings.html_container_id, rows: [ webappComponents ] });
});
</script>
</body>
</html>
