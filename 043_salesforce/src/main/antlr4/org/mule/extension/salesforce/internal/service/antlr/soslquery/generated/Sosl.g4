// The part of SOSL that DataSense reads: the search term, the fields searched and the sObjects returned with their
// fields. Filters and the clauses after RETURNING are taken as they come, with balanced parentheses.
grammar Sosl;

options { caseInsensitive = true; }

query : findClause inClause? returningClause? everythingElse* EOF ;

findClause : FIND searchQuery ;

searchQuery : SEARCH_TERM ;

inClause : IN name FIELDS ;

returningClause : RETURNING entities ;

entities : entity (COMMA entity)* ;

entity : name (LPAREN entityFields? RPAREN)? ;

entityFields : name (COMMA name)* simpleFilter* ;

simpleFilter : (WHERE | ORDER | LIMIT | OFFSET | USING) everythingElse* ;

name : ID ;

everythingElse : LPAREN everythingElse* RPAREN | ~(LPAREN | RPAREN) ;

FIND : 'find' ;
IN : 'in' ;
FIELDS : 'fields' ;
RETURNING : 'returning' ;
WHERE : 'where' ;
ORDER : 'order' ;
LIMIT : 'limit' ;
OFFSET : 'offset' ;
USING : 'using' ;
COMMA : ',' ;
LPAREN : '(' ;
RPAREN : ')' ;
SEARCH_TERM : '{' ( '\\' . | ~[\\}] )* '}' | '\'' ( '\\' . | ~['\\] )* '\'' ;
ID : [a-z_] [a-z0-9_.]* ;
NUMBER : '-'? [0-9] [0-9.:tz+-]* ;
WS : [ \t\r\n]+ -> skip ;
OTHER : . ;
