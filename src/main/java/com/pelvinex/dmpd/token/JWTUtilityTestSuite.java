/*
 * Root of the XML data file: a JWTUtilityTestData root element whose repeated Test children
 * unmarshal, in document order, into the list that JWTUtilityTestUtil.executeXMLData iterates.
 */
package com.pelvinex.dmpd.token;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="JWTUtilityTestData")
@XmlAccessorType(XmlAccessType.FIELD)
public class JWTUtilityTestSuite
{

    @XmlElement(name="Test")
    private List<JWTUtilityTestData> testData;

    public List<JWTUtilityTestData> getTestData()
    {
        return testData;
    }

    public void setTestData(List<JWTUtilityTestData> testData)
    {
        this.testData = testData;
    }
}
