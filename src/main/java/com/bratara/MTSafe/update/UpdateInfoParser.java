/*
 * Reads an update description XML document from a stream with DOM and copies the text of ten named
 * elements into a new UpdateInfo. The builder is configured before parsing, so entity references
 * stay unexpanded and any external DTD or entity resolves to empty input.
 */
package com.bratara.MTSafe.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
 * 用于从服务器获取最新程序信息的类
 */
public class UpdateInfoParser {

	public static UpdateInfo getUpdataInfo(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 不展开实体引用
		factory.setExpandEntityReferences(false);
		DocumentBuilder db = factory.newDocumentBuilder();
		// 外部DTD和外部实体读作空内容，不读本地文件，也不连接其他主机
		db.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		// The whole stream is parsed first, and malformed XML reaches the caller as SAXException.
		Document dom = db.parse(is);
		Element root = dom.getDocumentElement();
		// Each lookup searches all descendants of the root and takes the first match in document
		// order. If a tag is absent, item(0) gives null and getTextContent throws
		// NullPointerException, so all ten elements must be present.
		String version = root.getElementsByTagName("version").item(0).getTextContent();
		String urlString = root.getElementsByTagName("url").item(0).getTextContent();
		String urlSimpleString = root.getElementsByTagName("slimurl").item(0).getTextContent();
		String mapUrl = root.getElementsByTagName("map").item(0).getTextContent();
		String serviceUrl = root.getElementsByTagName("service").item(0).getTextContent();
		String storeUrl = root.getElementsByTagName("store").item(0).getTextContent();
		String desc = root.getElementsByTagName("description").item(0).getTextContent();
		// versionCode must be a plain decimal integer, e.g. <versionCode>14</versionCode> yields
		// 14; anything else throws NumberFormatException.
		int code = Integer.parseInt(root.getElementsByTagName("versionCode").item(0).getTextContent());
		String emailAddress = root.getElementsByTagName("adminEmailAddress").item(0).getTextContent();
		String updateContent = root.getElementsByTagName("updateContent").item(0).getTextContent();
		
		UpdateInfo updateInfo = new UpdateInfo();
		updateInfo.setVersion(version);
		updateInfo.setUpdateContent(updateContent);
		updateInfo.setSimpleUrl(urlSimpleString);
		updateInfo.setUrl(urlString);
		updateInfo.setMapUrl(mapUrl);
		updateInfo.setServiceUrl(serviceUrl);
		updateInfo.setStoreUrl(storeUrl);
		updateInfo.setDescription(desc);
		updateInfo.setAdminEmailAddress(emailAddress);
		updateInfo.setVersionCode(code);
		return updateInfo;
	}
}
