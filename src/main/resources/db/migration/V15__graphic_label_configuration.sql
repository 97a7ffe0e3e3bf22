-- The graphic label type of the shipped driver drivers/1600-1.0.0.esl (208x112, two colours, LED)
-- in the ESL configuration of V5: one product with one default model whose price view draws the
-- item's name, its PRICE, its ITEMID as a Code 128 barcode and the image of its property
-- 64x64_1 (the property a 64x64 image posted for page 1 fills). The two item properties are
-- stored as ItemPropertyServiceImpl stores a custom property: a properties_prp row and a column
-- in item and item_delayed.
INSERT INTO properties_prp (`number`, `name`, sourcetype, visible, `size`, `type`, readable_name, description, history_length)
    VALUES (100, 'PRICE', 1, 1, 255, 1, 'PRICE', '', 0), (101, '64x64_1', 1, 1, 255, 0, '64x64_1', '', 0);
ALTER TABLE item ADD COLUMN `PRICE` VARCHAR(255) NULL, ADD COLUMN `64x64_1` VARCHAR(255) NULL;
ALTER TABLE item_delayed ADD COLUMN `PRICE` VARCHAR(255) NULL, ADD COLUMN `64x64_1` VARCHAR(255) NULL;
UPDATE ecfullconfig SET FULLCONFIG = JSON_ARRAY_APPEND(FULLCONFIG, '$.products', JSON_EXTRACT('{"id":{"id":2},"name":"Graphic 208x112 with LED","connectedEslTypes":[{"id":{"id":2},"eslTypeId":1600,"supportsPreloading":false}],"models":[{"id":{"id":2},"name":"Name, price, barcode and image","flashOnTime":500,"flashOffTime":500,"scrollTime":1000,"orientation":"DEGREES_0","horizontalSplits":1,"verticalSplits":1,"splitLineWidth":1,"multiItem":false,"disabled":false,"views":[{"id":{"id":2},"name":"Price","type":"PRICE","flash":false,"ipf":"NORMAL","configRegister":null,"actualPages":[],"fields":['
    '{"id":{"id":2},"presentationType":"Gfx","padding":0,"page":0,"presentations":[{"@class":"se.tortevio.esl.image.shapes.DrawShapeTextBox","itemPropertyId":{"name":"ITEM_NAME"},"linkPosition":0,"ruleAggregation":"All","flashRuleAggregation":"All","bounds":{"x":4,"y":2,"width":200,"height":22},"horizontalAnchor":"LEFT","verticalAnchor":"CENTER","fontName":"SansSerif","fontSize":16,"shrinkToFit":true}]},'
    '{"id":{"id":3},"presentationType":"Gfx","padding":0,"page":0,"presentations":[{"@class":"se.tortevio.esl.image.shapes.DrawShapeTextBox","itemPropertyId":{"name":"PRICE"},"linkPosition":0,"ruleAggregation":"All","flashRuleAggregation":"All","bounds":{"x":4,"y":26,"width":132,"height":44},"horizontalAnchor":"LEFT","verticalAnchor":"CENTER","fontName":"SansSerif","fontSize":36,"bold":true,"shrinkToFit":true}]},'
    '{"id":{"id":4},"presentationType":"Gfx","padding":0,"page":0,"presentations":[{"@class":"se.tortevio.esl.image.shapes.DrawShapeBarcode","itemPropertyId":{"name":"ITEMID"},"linkPosition":0,"ruleAggregation":"All","flashRuleAggregation":"All","barcodeType":"Code128","bounds":{"x":4,"y":76,"width":132,"height":32}}]},'
    '{"id":{"id":5},"presentationType":"Gfx","padding":0,"page":0,"presentations":[{"@class":"se.tortevio.esl.image.shapes.DrawShapeImage","itemPropertyId":{"name":"64x64_1"},"linkPosition":0,"ruleAggregation":"All","flashRuleAggregation":"All","bounds":{"x":140,"y":44,"width":64,"height":64}}]}'
    ']}],"default":true}],"disabledModels":[]}', '$')) WHERE FULLCONFIGID = 1;
