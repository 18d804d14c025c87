<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns Tonga.xml (COF 2.0.2 report) into Tonga.html -->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:c="http://schemas.example/projects/COF/2003/2_0_2/Schema"
    exclude-result-prefixes="c">

  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/c:report">
    <html>
      <head>
        <title>Tonga results</title>
        <style type="text/css">
          body { font-family: sans-serif; }
          table { border-collapse: collapse; margin-bottom: 1em; }
          th, td { border: 1px solid #999; padding: 2px 6px; text-align: left; vertical-align: top; }
          th { background: #ddd; }
          .pass { color: green; }
          .fail { color: red; }
        </style>
      </head>
      <body>
        <h1>Tonga results</h1>

        <h2>Run</h2>
        <table>
          <tr><th>Date (UTC)</th><td><xsl:value-of select="c:date"/></td></tr>
          <tr><th>Harness</th><td><xsl:value-of select="c:harness"/></td></tr>
          <tr><th>Report version</th><td><xsl:value-of select="c:version"/></td></tr>
          <tr><th>Tests</th><td><xsl:value-of select="count(.//c:test)"/></td></tr>
          <tr><th>Passed</th><td class="pass"><xsl:value-of select="count(.//c:test[c:status/@value = 'pass'])"/></td></tr>
          <tr><th>Failed</th><td class="fail"><xsl:value-of select="count(.//c:test[c:status/@value = 'fail'])"/></td></tr>
          <tr><th>Other</th><td><xsl:value-of select="count(.//c:test[c:status/@value != 'pass' and c:status/@value != 'fail'])"/></td></tr>
        </table>

        <h2>Tests</h2>
        <table>
          <tr><th>Suite</th><th>Test</th><th>Status</th><th>Start</th><th>End</th><th>Test cases</th></tr>
          <xsl:for-each select="c:testsuites/c:testsuite/c:tests/c:test">
            <tr>
              <td><xsl:value-of select="../../c:name"/></td>
              <td><xsl:value-of select="c:name"/></td>
              <td class="{c:status/@value}"><xsl:value-of select="c:status/@value"/></td>
              <td><xsl:value-of select="c:starttime"/></td>
              <td><xsl:value-of select="c:endtime"/></td>
              <td>
                <xsl:for-each select="c:testcases/c:testcase">
                  <xsl:value-of select="c:name"/>: <span class="{c:status/@value}"><xsl:value-of select="c:status/@value"/></span><br/>
                </xsl:for-each>
              </td>
            </tr>
          </xsl:for-each>
        </table>

        <h2>Annotations</h2>
        <table>
          <tr><th>Name</th><th>Value</th></tr>
          <xsl:for-each select="c:annotations/c:annotation">
            <tr><td><xsl:value-of select="c:name"/></td><td><xsl:value-of select="c:value"/></td></tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
