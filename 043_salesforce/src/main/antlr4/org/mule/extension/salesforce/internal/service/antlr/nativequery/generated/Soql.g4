// The part of SOQL that DataSense reads: the selected fields (sub-queries included) and the sObject queried, with its alias.
// Everything after the FROM clause is taken as it comes, with balanced parentheses.
grammar Soql;

options { caseInsensitive = true; }

statement : query EOF ;

query : selectClause fromClause everythingElse* ;

selectClause : SELECT field (COMMA field)* ;

field : ID (LPAREN ID? RPAREN)? ID? | LPAREN query RPAREN ;

fromClause : FROM tableName (COMMA tableName)* ;

tableName : ID asClause? ;

asClause : AS? ID ;

everythingElse : LPAREN everythingElse* RPAREN | ~(LPAREN | RPAREN) ;

SELECT : 'select' ;
FROM : 'from' ;
AS : 'as' ;
WHERE : 'where' ;
WITH : 'with' ;
GROUP : 'group' ;
ORDER : 'order' ;
LIMIT : 'limit' ;
OFFSET : 'offset' ;
FOR : 'for' ;
USING : 'using' ;
HAVING : 'having' ;
UPDATE : 'update' ;
COMMA : ',' ;
LPAREN : '(' ;
RPAREN : ')' ;
STRING : '\'' ( '\\' . | ~['\\] )* '\'' ;
ID : [a-z_] [a-z0-9_.]* ;
NUMBER : '-'? [0-9] [0-9.:tz+-]* ;
WS : [ \t\r\n]+ -> skip ;
OTHER : . ;
